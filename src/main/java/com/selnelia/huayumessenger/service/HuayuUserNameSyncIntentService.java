/*
 * Reads the device's contacts, keeps one phone number per contact normalized to E.164 using the
 * SIM country, signs in to QuickBlox with credentials from shared preferences, and looks up users
 * registered under those numbers. Each match is written back as a custom data row on the matching
 * contact, holding the user name and user id. onHandleIntent builds two maps, E.164 number to
 * contact id and contact id to raw contact id, and joins the server results back through them.
 * insertOrUpdateHuayuUserNameInContacts first asks getUserNameByContactId whether a row exists,
 * then inserts or updates.
 */
package com.selnelia.huayumessenger.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.quickblox.auth.QBAuth;
import com.quickblox.core.QBSettings;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBPagedRequestBuilder;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;
import com.selnelia.huayumessenger.CompletedGameActivity;
import com.selnelia.huayumessenger.definitions.ContactStatus;
import com.selnelia.huayumessenger.util.DateTimeUtil;
import com.selnelia.huayumessenger.util.HexUtil;
import com.selnelia.huayumessenger.util.TagUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class HuayuUserNameSyncIntentService extends IntentService {

    private static final String TAG = HuayuUserNameSyncIntentService.class.getSimpleName();
    /**
     * Marks rows in ContactsContract.Data as this app's own kind; both the lookup and the update
     * filter on it, so only these rows are ever read or changed.
     */
    private static final String MIMETYPE_HUAYU = "vnd.android.cursor.item/com.selnelia.huayumessenger";

    /**
     * No-argument form lets the system create the service from the manifest; the string names the
     * IntentService worker thread.
     */
    public HuayuUserNameSyncIntentService() {
        super("HuayuUserNameSyncIntentService");
    }

    public HuayuUserNameSyncIntentService(String name) {
        super(name);
    }

    /**
     * Runs on the IntentService worker thread, so the blocking network calls below are made
     * synchronously, one after another.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        Log.d(TAG, "Start HuayuUserNameSyncIntentService : " + DateTimeUtil.getDateTime());
        // Keys are E.164 strings, so a server phone must be in the same form to find its contact;
        // if two contacts keep the same number, the later one replaces the earlier.
        Map<String, String> phoneNumberToContactIdMap = new HashMap();
        // A new data row belongs to one of the contact's raw contacts, not to the aggregate
        // contact: this is the raw contact of the number that was kept
        Map<String, String> contactIdToRawContactIdMap = new HashMap();
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Region used when a number has no leading +, e.g. "us" becomes "US" and "650-555-0100"
        // parses and formats as "+16505550100".
        String countryCode = telephonyManager.getSimCountryIso().toUpperCase();

        //Getting all contacts
        ContentResolver contactHelper = getBaseContext().getContentResolver();
        Cursor phonesCursor = contactHelper.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        if (phonesCursor.moveToFirst()) {
            do {
                String id = phonesCursor.getString(phonesCursor.getColumnIndex(ContactsContract.Contacts._ID));
                //Getting the phone number from the contact
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

                // HAS_PHONE_NUMBER holds "0" or "1"; contacts without a number are never queried
                // for phone rows.
                if (Integer.parseInt(phonesCursor.getString(phonesCursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                    Cursor phonesNumberCursor = contactHelper.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                    while (phonesNumberCursor.moveToNext()) {
                        String phoneNumber = phonesNumberCursor.getString(phonesNumberCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        try {
                            Phonenumber.PhoneNumber phoneNumberInstance = phoneUtil.parse(phoneNumber, countryCode);
                            String formattedPhoneNumber = phoneUtil.format(phoneNumberInstance, PhoneNumberUtil.PhoneNumberFormat.E164);
                            phoneNumberToContactIdMap.put(formattedPhoneNumber, id);
                            contactIdToRawContactIdMap.put(id, phonesNumberCursor.getString(phonesNumberCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID)));
                            // Only the first number that parses is kept for a contact; a number
                            // that fails to parse is logged and the next one is tried.
                            break;
                        } catch (NumberParseException e) {
                            Log.d(TAG,"InvalidPhoneNumber",e);
                        }
                    }
                    // Closed whether the loop ended by break or ran out of rows.
                    phonesNumberCursor.close();
                }
            } while (phonesCursor.moveToNext());
        }
        phonesCursor.close();

        SharedPreferences sharedPreferences = getSharedPreferences("HuayuMessagePreference", Context.MODE_PRIVATE);
        // Empty strings when nothing is stored; sign-in then fails and nothing is synced.
        String user = sharedPreferences.getString("huayu-user", "");
        String password = sharedPreferences.getString("huayu-password", "");
        // The SDK must be configured before the session and sign-in calls; both keys pass through
        // HexUtil.decode first.
        QBSettings.getInstance().fastConfigInit(
                "YOUR_QUICKBLOX_APP_ID",
                HexUtil.decode(CompletedGameActivity.getQuickBloxAk()),
                HexUtil.decode(CompletedGameActivity.getQuickBloxAs()));
        QBUser qbUser = new QBUser(user,password);
        try {
            // A failed session is only logged; sign-in is still attempted.
            QBAuth.createSession(qbUser);
        } catch (QBResponseException e) {
            Log.d(TAG, "Session Failed : Username" + qbUser.getLogin(), e);
            e.printStackTrace();
        }

        QBUser signedInUser = null;
        try {
            signedInUser = QBUsers.signIn(qbUser);
        } catch (QBResponseException e) {
            Log.d(TAG, "Sign In failed" + qbUser.getLogin(), e);
        }
        // Without a signed-in user no lookup or contact write happens.
        if(null != signedInUser) {
            Set<String> phones = phoneNumberToContactIdMap.keySet();
            QBPagedRequestBuilder pagedRequestBuilder = new QBPagedRequestBuilder();
            ArrayList<QBUser> userNameAliasArrayList = new ArrayList<>();
            try {
                // All keys go in each request with a default paged builder, one page after another
                // until a page comes back short. If a request fails, only the users of the pages
                // before it are synced.
                ArrayList<QBUser> usersPage;
                do {
                    usersPage = QBUsers.getUsersByPhoneNumbers(phones, pagedRequestBuilder, new Bundle());
                    userNameAliasArrayList.addAll(usersPage);
                    // The page is advanced after each fetch; with 10 per page and pages of 10, 10
                    // and 3 users, three requests are made, while exactly 20 users would take a
                    // third request that returns an empty page.
                    pagedRequestBuilder.setPage(pagedRequestBuilder.getPage() + 1);
                } while (usersPage.size() == pagedRequestBuilder.getPerPage());
            } catch (QBResponseException e) {
                e.printStackTrace();
            }
            if(null != userNameAliasArrayList) {
                for ( QBUser userNameAlias : userNameAliasArrayList) {
                    String phoneNumber = userNameAlias.getPhone();
                    Integer userId = userNameAlias.getId();
                    // Finds the contact whose kept number equals the phone the server returned.
                    String contactId = phoneNumberToContactIdMap.get(phoneNumber);
                    // User name comes from the user's tags through TagUtil.
                    String huayuUserName = TagUtil.tagToUserName(userNameAlias.getTags());
                    insertOrUpdateHuayuUserNameInContacts(contactId, contactIdToRawContactIdMap.get(contactId), huayuUserName, userId);
                }
            }
        }
        Log.d(TAG, "End of HuayuUserNameSyncIntentService : " + DateTimeUtil.getDateTime());
    }

    /**
     * Inserts when the contact has no name yet (null or empty), otherwise updates; the insert
     * writes DATA1 name, DATA2 block status and DATA3 server user id on the given raw contact. The
     * update changes only DATA1, leaving status and user id as they were, and touches every row of
     * this MIME type across all of the contact's raw contacts.
     */
    private void insertOrUpdateHuayuUserNameInContacts(String contactId, String rawContactId, String huayuUserName, Integer userId) {
        Log.d(TAG, "Inside-update: contact id="+contactId+",value="+huayuUserName);
        String existingHuayuUserName = getUserNameByContactId(contactId);
        if (TextUtils.isEmpty(existingHuayuUserName)) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
            contentValues.put(ContactsContract.Data.MIMETYPE, MIMETYPE_HUAYU);
            contentValues.put(ContactsContract.Data.DATA1, huayuUserName);
            // New rows start unblocked; later updates never reset the status.
            contentValues.put(ContactsContract.Data.DATA2, ContactStatus.NOT_BLOCKED.name());
            contentValues.put(ContactsContract.Data.DATA3, userId);
            getContentResolver().insert(ContactsContract.Data.CONTENT_URI, contentValues);
        } else {
            ContentValues contentValues = new ContentValues();
            contentValues.put(ContactsContract.Data.DATA1, huayuUserName);
            getContentResolver().update(
                    ContactsContract.Data.CONTENT_URI,
                    contentValues,
                    ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "='" + MIMETYPE_HUAYU + "'",
                    new String[]{ String.valueOf(contactId) });
        }
    }

    /**
     * Returns DATA1 of the first matching row, or null when no row matches or the query gives no
     * cursor.
     */
    private String getUserNameByContactId(String contactId) {
        Log.d(TAG, "Inside getuserbyname contactId: "+contactId);
        String huayuUserName = null;
        Cursor cursor = getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                new String[]{ ContactsContract.Data.DATA1 },
                ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "='" + MIMETYPE_HUAYU + "'",
                new String[]{ String.valueOf(contactId) },
                null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    huayuUserName = cursor.getString(0);
                    // Column names are only logged.
                    String[] cols = cursor.getColumnNames();
                    for (String col: cols) {
                        Log.d(TAG, "Inside getuserbyname column name: "+col);
                    }
                }
            } finally {
                // Closed in finally so the cursor is released even if reading throws.
                cursor.close();
            }
        }
        Log.d(TAG, "Inside getuserbyname huayuUserName: "+huayuUserName);
        return huayuUserName;
    }
}
