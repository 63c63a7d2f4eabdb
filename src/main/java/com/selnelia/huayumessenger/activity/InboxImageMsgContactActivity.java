/*
 * Hosts the four-page message composer (picture, text, game and contact pages) and sends the
 * finished message. Action bar tabs and ViewPager swipes keep each other in step through
 * onTabSelected and the page change listener. Contact taps toggle E.164 numbers in
 * phoneNumberDisplayNameMap. sendQuickBlox then opens a QuickBlox session, looks those numbers up,
 * stores one message row per number through DatabaseHandler, and either starts
 * DataSyncIntentService and InOutBoxActivity or offers an SMS invite to numbers with no match.
 * Picture, text and game choices reach the send step through the shared preference file
 * HuayuMessagePreference, not through fields of this class.
 */
package com.selnelia.huayumessenger.activity;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.flurry.android.FlurryAgent;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.quickblox.auth.QBAuth;
import com.quickblox.auth.model.QBSession;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.QBSettings;
import com.quickblox.core.request.QBPagedRequestBuilder;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;
import com.selnelia.huayumessenger.MainActivity;
import com.selnelia.huayumessenger.PairsActivity;
import com.selnelia.huayumessenger.R;
import com.selnelia.huayumessenger.StitchUpActivity;
import com.selnelia.huayumessenger.dbhandler.DatabaseHandler;
import com.selnelia.huayumessenger.dialog.AlertDialogFragment;
import com.selnelia.huayumessenger.domain.HuayuMessageMetaData;
import com.selnelia.huayumessenger.domain.MessageStatus;
import com.selnelia.huayumessenger.fragments.ContactListFragment;
import com.selnelia.huayumessenger.fragments.GameSelectionFragment;
import com.selnelia.huayumessenger.fragments.ImageSelectionFragment;
import com.selnelia.huayumessenger.fragments.TextMessageFragment;
import com.selnelia.huayumessenger.service.DataSyncIntentService;
import com.selnelia.huayumessenger.util.DateTimeUtil;
import com.selnelia.huayumessenger.util.HexUtil;
import com.selnelia.huayumessenger.util.TagUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements ContactListFragment's listener interface, so the contact selection used for sending
 * is held in this activity's fields.
 */
public class InboxImageMsgContactActivity extends FragmentActivity implements ActionBar.TabListener, ContactListFragment.OnContactsInteractionListener {

    private static final String TAG = InboxImageMsgContactActivity.class.getSimpleName();
    AppSectionsPagerAdapter mAppSectionsPagerAdapter;
    ViewPager mViewPager;

    /**
     * Holds the list built by the one-argument onContactSelected under the key PhoneNumbers; the
     * bundle is copied into the activity's intent extras after every change.
     */
    Bundle phoneNumberBundle =new Bundle();
    Bundle phoneNumberDisplayNameBundle =new Bundle();
    /**
     * Maps each selected contact's E.164 number to its display name; its key set is exactly what
     * sendQuickBlox sends to, and its values name the unmatched contacts in the SMS prompt.
     */
    HashMap<String,String> phoneNumberDisplayNameMap;



    static {
        // Runs when the class is first initialized, before any instance exists, so the native
        // getQuickBloxAk and getQuickBloxAs below can already be called from onCreate.
        System.loadLibrary("huayu-jni");
    }

    private static final String QUICKBLOX_APP_ID = "YOUR_QUICKBLOX_APP_ID";

    /**
     * Request code that onActivityResult checks to recognise a picture picked from the gallery.
     */
    protected static final int GALLERY_PICTURE = 101;
    public static final String MESSAGE_STATUS = "messageStatus";
    private static final String PUZZLE_ID = "puzzleId";

    private static final String SECONDS_ALLOWED = "secondsAllowed";

    private static final String IMAGE_URI = "ImageUri";

    private static final String MESSAGE_TEXT = "messageText";

    private static final String FROM_USER = "fromUser";

    public static final String TRY_IT_OUT_GAME = "tryItOutGame";

    private static final String ID = "ID";

    /**
     * Request code for the SMS composer started in doPositiveClick; onActivityResult uses it to go
     * on to the inbox whatever result the composer returns.
     */
    private static final int SMS_ACTIVITY_REQUEST_CODE = 200;

    /**
     * Key under which the unmatched numbers are saved in this activity's own preferences, between
     * the send callback and the dialog's positive choice.
     */
    public static final String NO_HUAYU_MESSENGER_LIST = "noHuayuMessengerList";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // QuickBlox is configured on every creation with the app id and the two strings from the
        // native library, each hex-decoded by HexUtil; sendQuickBlox makes the same call again
        // before it opens a session.
        super.onCreate(savedInstanceState);

        //setup quickblox
        QBSettings.getInstance().fastConfigInit(QUICKBLOX_APP_ID,HexUtil.decode(getQuickBloxAk()),HexUtil.decode(getQuickBloxAs()));
        setContentView(R.layout.activity_inbox_image_msg_contact);

        // Create the adapter that will return a fragment for each section of the app.
        mAppSectionsPagerAdapter = new AppSectionsPagerAdapter(getSupportFragmentManager());

        // Set up the action bar.
        final ActionBar actionBar = getActionBar();

        // Home, icon and title are hidden so the bar shows only the tab strip;
        // NAVIGATION_MODE_TABS is what makes the tabs added below visible.
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // Specify that we will be displaying tabs in the action bar.

        // Set up the ViewPager, attaching the adapter and setting up a listener for when the
        // user swipes between sections.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mAppSectionsPagerAdapter);
        // Swipes select the matching tab, and onTabSelected moves the pager when a tab is tapped,
        // so tab index and page index stay the same.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // When swiping between different app sections, select the corresponding tab.
                // We can also use ActionBar.Tab#select() to do this if we have a reference to the
                // Tab.
                actionBar.setSelectedNavigationItem(position);
            }
        });
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // For each of the sections in the app, add a tab to the action bar.

        for (int i = 0; i < mAppSectionsPagerAdapter.getCount(); i++) {

            // Create a tab with the custom view defined by the adapter.
            // Also specify this Activity object, which implements the TabListener interface, as the
            // listener for when this tab is selected.
            actionBar.setBackgroundDrawable(null);
            // The stacked bar that holds the tabs gets a white background, and the main bar gets
            // none.
            actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFFFFF")));

            // Adds one tab per adapter page, in page order, so tab position i always refers to
            // page i; each tab's look comes from getTabbedView rather than from a title.
            actionBar.addTab(actionBar.newTab().setCustomView(mAppSectionsPagerAdapter.getTabbedView(i ,inflater))
                    .setTabListener(this));

        }

        // The field has no initializer, so the map is created here, once per activity instance,
        // before any contact tap or send can use it.
        if(phoneNumberDisplayNameMap == null) {
            phoneNumberDisplayNameMap = new HashMap<>();
        }

    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        Log.d(TAG,"Tab unselected :"+tab.getPosition());
        // Position 1 is the Message page (TextMessageFragment in the adapter). Leaving it makes
        // edtInput unfocusable and hides the keyboard. edtInput is looked up in the whole activity
        // view tree, so that view must exist when tab 1 is left.
        if(tab.getPosition()==1) {
            View editText = findViewById(R.id.edtInput);
            editText.setFocusable(false);
            InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        }

    }


    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // When the given tab is selected, switch to the corresponding page in the ViewPager.
        mViewPager.setCurrentItem(tab.getPosition());

        Log.d(TAG,"Tab onselected :"+tab.getPosition());

        // Entering the Message page restores focus to edtInput and asks for the keyboard;
        // SHOW_IMPLICIT marks the request as not made directly by the user, so the system may
        // decline to show it.
        if(tab.getPosition()==1) {
            EditText editText =    (EditText)findViewById(R.id.edtInput);
            editText.setFocusable(true);
            editText.requestFocus();
            editText.setCursorVisible(true);
            Log.d(TAG,"Tab onselected : is focused"+editText.isFocused());

            InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText,InputMethodManager.SHOW_IMPLICIT);

        }
    }

    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        Log.d(TAG,"Tab reselected");
    }

    /**
     * Toggles a number in the PhoneNumbers list. A number already there as given is removed.
     * Otherwise it is parsed against the SIM's country, and its E.164 form is removed if present
     * or added if not. Empty input changes nothing but still writes the bundle into the intent
     * extras. A number that fails to parse is only logged.
     */
    @Override
    public void onContactSelected(String phoneNumber) {


         ArrayList<String> phoneNumberList =  phoneNumberBundle.getStringArrayList("PhoneNumbers");
        if(phoneNumberList==null) {
             phoneNumberList = new ArrayList<>();
        }

        if (!TextUtils.isEmpty(phoneNumber)) {

            if(phoneNumberList.contains(phoneNumber)) {
                phoneNumberList.remove(phoneNumber);
            } else {
                TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                // getSimCountryIso returns a lower-case code such as "us", while the phone library
                // expects an upper-case region such as "US". With no SIM the region is empty, and
                // only numbers written with a leading + can parse.
                String countryCode = tm.getSimCountryIso().toUpperCase();
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

                Phonenumber.PhoneNumber numberProto = null;
                try {
                    numberProto = phoneUtil.parse(phoneNumber, countryCode);
                } catch (NumberParseException e) {
                    Log.d(TAG, "Invalid Phone number", e);
                }
                if (numberProto != null) {
                    // E.164 is + then country code then number with no spaces, e.g. "020 7946
                    // 0000" with region GB becomes "+442079460000". The list holds this form, so
                    // a second tap removes it.
                    String formatNumberToE164 = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
                    if (!phoneNumberList.remove(formatNumberToE164)) {
                        phoneNumberList.add(formatNumberToE164);
                    }
                }
            }

        }
        phoneNumberBundle.putStringArrayList("PhoneNumbers",phoneNumberList);
        // The list goes back into the bundle and the bundle into this activity's intent, so the
        // selection can also be read through getIntent().
        getIntent().putExtras(phoneNumberBundle);
    }

    /**
     * Toggles a contact in phoneNumberDisplayNameMap, the map that sendQuickBlox sends to. The
     * number is normalised to E.164 first, so different spellings of one number map to one key.
     * For example, "(650) 555-0100" with SIM country US becomes "+16505550100": the first tap adds
     * it with its display name and the second removes it. A number that fails to parse is logged
     * and the map is left unchanged.
     */
    @Override
    public void onContactSelected(String phoneNumber,String displayName) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode =  tm.getSimCountryIso().toUpperCase();
        try {
            Phonenumber.PhoneNumber numberProto = phoneUtil.parse(phoneNumber, countryCode);
            String formatNumberToE164 = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
            if(!TextUtils.isEmpty(formatNumberToE164)) {
                if(phoneNumberDisplayNameMap.containsKey(formatNumberToE164)) {
                    phoneNumberDisplayNameMap.remove(formatNumberToE164);
                }
                else {
                    phoneNumberDisplayNameMap.put(formatNumberToE164,displayName);
                }
            }
        } catch (NumberParseException e) {
            Log.d(TAG,"Invalid Phone number :"+phoneNumber,e);
        }

    }


    public void takePhoto(View view) {

        Intent photoActivity = new Intent(this, PhotoActivity.class);
        startActivity(photoActivity);
    }

    public void selectPhotos(View view) {
        Intent photoActivity = new Intent(this, GalleryActivity.class);
        startActivity(photoActivity);
    }

    /**
     * Sends the composed message to every selected contact. An empty selection, or one of more
     * than 30 contacts, is rejected with a dialog. Otherwise the spinner is shown, a QuickBlox
     * session is opened with the stored huayu-user and huayu-password, and the numbers are looked
     * up among QuickBlox users. The lookup result decides between the SMS prompt and going
     * straight to the inbox; either error goes to sendFailed.
     */
    public void sendQuickBlox(View view) {
        QBSettings.getInstance().fastConfigInit(QUICKBLOX_APP_ID,HexUtil.decode(getQuickBloxAk()),HexUtil.decode(getQuickBloxAs()));

        SharedPreferences huayuMessagePreference = this.getSharedPreferences("HuayuMessagePreference", Context.MODE_PRIVATE);
        // Empty strings are used when no credentials are stored, and the session request is made
        // with them anyway.
        String huayuUser = huayuMessagePreference.getString("huayu-user", "");
        String password = huayuMessagePreference.getString("huayu-password", "");

        final QBUser qbUser = new QBUser(huayuUser,password);

        // Collects the numbers with no QuickBlox user; it is final so the nested callback can fill
        // it.
        final HashSet<String> noHuayuMessengerSet = new HashSet<>();

        // keySet is a view backed by the map, so the callbacks below see the map as it is when
        // they run, not as it was when send was tapped.
        final Set<String> phoneNumberSet = phoneNumberDisplayNameMap.keySet();
        // Nothing is selected, so a dialog asks for at least one contact and nothing is sent; the
        // empty click handler only lets the button close the dialog.
        if(phoneNumberSet==null || phoneNumberSet.size() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(Html.fromHtml("<font color='#716D76'>Please select at least one contact</font>"))
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //Go back
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            // The button is fetched after show(), once the dialog has built its buttons, so its
            // text colour can be set.
            Button alertButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            alertButton.setTextColor(Color.rgb(113, 109, 118));
            return ;
        }


        // Refuses 31 or more contacts. With at most 30 numbers, the single page of 50 requested
        // below is large enough unless several users share one number.
        if(phoneNumberSet.size() > 30)  {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(Html.fromHtml("<font color='#716D76'>Only a maximum of 30 contacts can be selected at once</font>"))
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //Go back
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            Button alertButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            alertButton.setTextColor(Color.rgb(113, 109, 118));
            return ;
        }


        //perform async operation to retrieve user name for phone numbers

        final DatabaseHandler databaseHandler = new DatabaseHandler(getBaseContext());
        // Both maps are keyed by the phone string QuickBlox returns and are read below with the
        // E.164 keys from the selection, so a contact counts as matched only when the two strings
        // are equal.
        final HashMap<String,String> phoneToUserNameMap =  new HashMap<>();
        final HashMap<String,Integer> phoneNumberToUserIdMap =  new HashMap<>();

        final ProgressBar progressBar = (ProgressBar)findViewById(R.id.contact_list_progress_bar);
        // Every outcome below hides the spinner again: the two success branches hide it directly
        // and the error callbacks hide it through sendFailed.
        progressBar.setVisibility(View.VISIBLE);
        //Change color of the spinner
        progressBar.getIndeterminateDrawable().setColorFilter(Color.rgb(113, 109, 118), PorterDuff.Mode.SRC_IN);



        // Both steps finish asynchronously. On either error the spinner is hidden and the user is
        // told, and nothing is stored or started.
        QBAuth.createSession(qbUser, new QBEntityCallbackImpl<QBSession>() {
            @Override
            public void onSuccess(QBSession qbSession, Bundle bundle) {

                // Only page 1 is fetched, with up to 50 users; any matches beyond 50 are not seen.
                QBPagedRequestBuilder pagedRequestBuilder = new QBPagedRequestBuilder();
                pagedRequestBuilder.setPage(1);
                pagedRequestBuilder.setPerPage(50);
               QBUsers.getUsersByPhoneNumbers(phoneNumberSet,pagedRequestBuilder,new QBEntityCallbackImpl<ArrayList<QBUser>>() {


                    @Override
                    public void onSuccess(ArrayList<QBUser> userArrayList, Bundle args) {
                        // When QuickBlox returns more than one user for the same phone, only the
                        // first is kept; its tags are turned into the user name through TagUtil.
                        for(QBUser user:userArrayList) {
                            if(!phoneToUserNameMap.containsKey(user.getPhone())) {
                                phoneToUserNameMap.put(user.getPhone(), TagUtil.tagToUserName(user.getTags()));
                                phoneNumberToUserIdMap.put(user.getPhone(), user.getId());

                            }

                            Log.d("PhoneNumber+username >>",user.getLogin()+":"+ user.getPhone());
                        }

                        //Insert Huayu Message
                        SharedPreferences huayuMessagePreference = InboxImageMsgContactActivity.this.getSharedPreferences("HuayuMessagePreference", Context.MODE_PRIVATE);
                        String imageUri =  huayuMessagePreference.getString("ImageUri", "");
                        String huayuTagUserName = huayuMessagePreference.getString("huayu-tag-username", "");

                        // Stores one row per selected number, matched or not; an unmatched number
                        // gets a null toUser from the map. Every row shares the same picture, time
                        // limit, game id and text from the preferences, starts as ImageSaved, and
                        // is marked sent and not received.
                        for(String phoneNumber: phoneNumberSet) {
                            HuayuMessageMetaData huayuMessageMetaData = new HuayuMessageMetaData();
                            huayuMessageMetaData.setFromUser(huayuTagUserName);
                            huayuMessageMetaData.setToUser(phoneToUserNameMap.get(phoneNumber));
                            huayuMessageMetaData.setMessageStatus(MessageStatus.ImageSaved);
                            huayuMessageMetaData.setSecondsAllowed(huayuMessagePreference.getInt("huayuTime", 0));
                            huayuMessageMetaData.setPuzzleId(huayuMessagePreference.getInt("gameId", 0));
                            huayuMessageMetaData.setMessageText(huayuMessagePreference.getString("huayuTextMessage", ""));
                            huayuMessageMetaData.setTimeCreated(DateTimeUtil.getDateTime());
                            huayuMessageMetaData.setTimeOfLastStatusUpdate(DateTimeUtil.getDateTime());
                            huayuMessageMetaData.setToPhoneNumber(phoneNumber);
                            huayuMessageMetaData.setImageUrl(imageUri);
                            // Numbers QuickBlox did not return have no entry, so they get 0
                            // instead of a null id.
                            if(phoneNumberToUserIdMap.get(phoneNumber)!=null) {
                                huayuMessageMetaData.setToUserId(phoneNumberToUserIdMap.get(phoneNumber));
                            } else {
                                huayuMessageMetaData.setToUserId(0);
                            }
                            huayuMessageMetaData.setMessageSend(true);
                            huayuMessageMetaData.setMessageReceived(false);

                            //Insert Huayu Message
                            Log.d("Insert: ", "Inserting ..");
                            databaseHandler.addHuayuMessage(huayuMessageMetaData);
                        }


                        // Reads the map's keys again; this is the same key view as phoneNumberSet.
                        for(String phoneNumber:phoneNumberDisplayNameMap.keySet() ) {
                            if(!phoneToUserNameMap.containsKey(phoneNumber)) {
                                noHuayuMessengerSet.add(phoneNumber);
                            }
                        }
                        // When some contacts have no match, their numbers are saved under
                        // NO_HUAYU_MESSENGER_LIST so doPositiveClick can read them in a later
                        // call, and a dialog lists those contacts by display name. When every
                        // contact matched, the sync service and the inbox start at once.
                        if(!noHuayuMessengerSet.isEmpty()) {
                            progressBar.setVisibility(View.GONE);
                            SharedPreferences sharedPref = InboxImageMsgContactActivity.this.getPreferences(Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putStringSet(NO_HUAYU_MESSENGER_LIST,noHuayuMessengerSet);
                            // commit writes synchronously, so the set is stored before the dialog
                            // below is shown.
                            editor.commit();

                            StringBuilder messageStringBuilder = new StringBuilder();
                            messageStringBuilder.append("The following friends don't have Huayu Messenger. Would you like to send them an SMS message?");
                            messageStringBuilder.append(System.getProperty("line.separator"));
                            for(String noHuayuMessengerPhoneNumber:noHuayuMessengerSet) {
                                // For example, two unmatched contacts named A and B give the
                                // question, then a line break, then "A;B;", with the names in
                                // HashSet order.
                                messageStringBuilder.append(phoneNumberDisplayNameMap.get(noHuayuMessengerPhoneNumber)).append(";");

                            }


                            //Use AlertDialogFragment
                            showDialog(messageStringBuilder.toString());
                        } else {
                            startDataSyncIntentService();
                            // FLAG_ACTIVITY_NEW_TASK is added because the activity is started
                            // through the base context rather than through the activity itself.
                            Intent inOutBoxIntent = new Intent(getBaseContext(), InOutBoxActivity.class);
                            inOutBoxIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getBaseContext().startActivity(inOutBoxIntent);
                            progressBar.setVisibility(View.GONE);
                        }


                    }

                    @Override
                    public void onError(List<String> strings) {
                        Log.d("PhoneNumber+username >>","Failed");
                        sendFailed(progressBar);
                    }
                });

            }

            @Override
            public void onError(List<String> strings) {
                for(String s:strings) {
                    Log.d(TAG,s);
                }
                sendFailed(progressBar);
            }
        });

        // Logged as soon as the requests are started, before either callback reports success or
        // failure.
        FlurryAgent.logEvent("Message(s) Created");

    }

    /**
     * Shared ending of both error callbacks: it hides the spinner and shows a retry message; the
     * OK button has no listener and only closes the dialog.
     */
    private void sendFailed(ProgressBar progressBar) {
        progressBar.setVisibility(View.GONE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(Html.fromHtml("<font color='#716D76'>The message could not be sent. Please try again</font>"))
                .setCancelable(false)
                .setPositiveButton("OK", null);
        AlertDialog alert = builder.create();
        alert.show();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.rgb(113, 109, 118));
    }

    /**
     * Shows the text in an AlertDialogFragment tagged "dialog", using the framework fragment
     * manager rather than the support one the pager uses.
     */
    void showDialog(String messageText) {
        DialogFragment newFragment = AlertDialogFragment.newInstance(messageText);
        newFragment.show(getFragmentManager(), "dialog");
    }

    /**
     * Builds an SMS invite to every number saved by sendQuickBlox. The numbers are joined with
     * semicolons, so {"+15550001111", "+15550002222"} becomes "+15550001111;+15550002222;", and
     * passed as the address extra with a fixed sms_body. The set is read from this activity's
     * preferences, so sendQuickBlox's no-match branch must have stored it first; otherwise it is
     * null.
     */
    public void doPositiveClick() {
        Log.i(TAG, "Positive click!");
        Set<String> noHuayuMessengerSet = getPreferences(Context.MODE_PRIVATE).getStringSet(NO_HUAYU_MESSENGER_LIST, null);
        StringBuilder smsPhoneNumbers = new StringBuilder();
        for(String phoneNumber:noHuayuMessengerSet) {
            smsPhoneNumbers.append(phoneNumber).append(";");
        }


        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.putExtra("sms_body", "I'd like to send you a message using Huayu Messenger - please download the app for " +
                "the iPhone here: https://itunes.apple.com/us/app/huayu-messenger/id936753712?mt=8 \nor " +
                "download it for android here: https://play.google.com/store/apps/details?id=com.selnelia.huayumessenger");
        sendIntent.putExtra("address", smsPhoneNumbers.toString());
        // The mms-sms type selects the messaging app, and starting it for a result makes
        // onActivityResult continue to the inbox when the composer closes.
        sendIntent.setType("vnd.android-dir/mms-sms");
        startActivityForResult(sendIntent,SMS_ACTIVITY_REQUEST_CODE);
    }




    /**
     * Declining the invite still runs the sync and opens the inbox; the message rows were already
     * stored in sendQuickBlox.
     */
    public void doNegativeClick() {
        Log.i(TAG, "Negative click!");
        startDataSyncIntentService();
        Intent inOutBoxIntent = new Intent(this, InOutBoxActivity.class);
        inOutBoxIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(inOutBoxIntent);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result from the SMS composer, including a cancel, leads on to the sync service and
        // the inbox.
        if(requestCode==SMS_ACTIVITY_REQUEST_CODE) {
            startDataSyncIntentService();
            Intent inOutBoxIntent = new Intent(this, InOutBoxActivity.class);
            inOutBoxIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(inOutBoxIntent);
        }
        else if ((resultCode == Activity.RESULT_OK) && (requestCode == GALLERY_PICTURE) && (data != null)) {
            openChosenPicture(this, data.getData());
        }

    }

    /**
     * Reads the picked gallery picture's file path from the media provider and goes on with it.
     * GalleryActivity uses this too.
     */
    static void openChosenPicture(Activity activity, Uri selectedImage) {
            final String[] filePath = {MediaStore.Images.Media.DATA};

            // Queries only the DATA column and reads the first row; that value is passed on as a
            // plain file path.
            Cursor cursor = activity.getContentResolver().query(selectedImage, filePath, null, null, null);
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePath[0]);
            String selectedImagePathString = cursor.getString(columnIndex);
            cursor.close();

            openChosenPicture(activity, selectedImagePathString);
    }

    /**
     * Keeps the picture under ImageUri and opens the composer with it. PhotoActivity uses this too.
     */
    static void openChosenPicture(Activity activity, String selectedImagePathString) {
            SharedPreferences sharedPreferences = activity.getBaseContext().getSharedPreferences("HuayuMessagePreference", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(IMAGE_URI,"file://"+selectedImagePathString).apply();

            // Starts a new instance of this activity with the picture; the calling activity is not
            // finished here.
            Intent intent = new Intent(activity, InboxImageMsgContactActivity.class);
            intent.putExtra(IMAGE_URI, "file://" + selectedImagePathString);
            activity.startActivity(intent);
    }


    /**
     * Supplies the four composer pages; getItem, getPageTitle and getTabbedView all use positions
     * 0 to 3 in the same order.
     */
    public static class AppSectionsPagerAdapter extends FragmentPagerAdapter {

        public AppSectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Positions outside 0 to 3 return null; getCount keeps the pager from asking for them.
            Fragment fragment =null;
            switch (i) {
                case 0:
                    fragment = new ImageSelectionFragment();
                    break;
                case 1:
                    fragment = new TextMessageFragment();
                    break;
                case 2:
                    fragment = new GameSelectionFragment();
                    break;
                case 3:
                    fragment = new ContactListFragment();

            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Also sets how many tabs onCreate adds.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = null;
            switch (position) {
                case 0:
                    title="Camera";
                    break;
                case 1:
                    title="Message";
                    break;
                case 2:
                    title="Game";
                    break;
                case 3:
                    title="Contact";
            }
            return title;
        }

        public View getTabbedView(int position, LayoutInflater inflater) {
            // Each layout is inflated without a parent, and the action bar attaches it when the
            // tab is added.
            View view =null;

            switch (position) {
                case 0:

                    view = inflater.inflate(R.layout.custom_actionbar_landscapegrey_layout, null);

                    break;
                case 1:
                    view = inflater.inflate(R.layout.custom_actionbar_chatgrey_layout, null);

                    break;
                case 2:
                    view = inflater.inflate(R.layout.custom_actionbar_shatteredgrey_layout, null);

                    break;
                case 3:
                    view = inflater.inflate(R.layout.custom_actionbar_sendgrey_layout, null);

                    break;
            }

            return view;

        }

    }

    /**
     * Opens a preview of the chosen game with the composer's current settings. The gameId
     * preference picks the screen: 5 to 8 open MainActivity, 9 or 10 open PairsActivity, and 11 to
     * 13 open StitchUpActivity. Any other id, including the default 0, opens nothing. Each screen
     * gets the bundle from createBundle, which carries the tryItOutGame marker.
     */
    public void tryItOut(View view) {

        FlurryAgent.logEvent("Tried Out Game");

        SharedPreferences huayuMessagePreference = this.getBaseContext().getSharedPreferences("HuayuMessagePreference", Context.MODE_PRIVATE);
        int gameId = huayuMessagePreference.getInt("gameId", 0);



        // Open the game screen that matches the selected game id
        if (gameId == 5 || gameId == 6 || gameId == 7 || gameId == 8) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtras(createBundle(huayuMessagePreference));
            startActivity(intent);
        }

        if (gameId == 9 || gameId == 10) {
            ///pairs
            Intent intent = new Intent(this, PairsActivity.class);
            intent.putExtras(createBundle(huayuMessagePreference));
            startActivity(intent);
        }

        if (gameId == 11 || gameId == 12 || gameId == 13) {
            ///stitchup
            Intent intent = new Intent(this, StitchUpActivity.class);
            intent.putExtras(createBundle(huayuMessagePreference));
            startActivity(intent);
        }

    }
    /**
     * Started on each path that reaches the inbox after a send: the direct branch, the declined
     * invite and the return from the SMS composer.
     */
    private void startDataSyncIntentService() {
        //start data sync service
        this.startService(new Intent(this,DataSyncIntentService.class));
    }

    /**
     * Copies the composer's preferences into extras: gameId as puzzleId, huayuTime as
     * secondsAllowed, the text, and the sender from huayu-user. TRY_IT_OUT_GAME is stored under
     * its own name as a marker. Missing values fall back to 0 or an empty string.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private Bundle createBundle(SharedPreferences huayuMessagePreference) {
        String huayuUser  = huayuMessagePreference.getString("huayu-user", "");

        Bundle bundle = new Bundle();

        bundle.putInt(PUZZLE_ID, huayuMessagePreference.getInt("gameId", 0));
        bundle.putInt(SECONDS_ALLOWED, huayuMessagePreference.getInt("huayuTime", 0));
        bundle.putString(MESSAGE_TEXT, huayuMessagePreference.getString("huayuTextMessage", ""));
        bundle.putString(FROM_USER, huayuUser);
        bundle.putString(TRY_IT_OUT_GAME, TRY_IT_OUT_GAME);

        return bundle;


    }

    /**
     * super is not called, so Back does not finish this activity; it logs the end of composing and
     * opens InOutBoxActivity on top instead.
     */
    @Override
    public void onBackPressed() {

        FlurryAgent.logEvent("Message Creation Ended");

        Intent inOutBoxActivity = new Intent(this,InOutBoxActivity.class);
        startActivity(inOutBoxActivity);


    }




    /**
     * Native methods from huayu-jni; their strings are hex-decoded before they are passed to
     * QBSettings.
     */
    public native String getQuickBloxAk();
    public native String getQuickBloxAs();
}
