// Stand-in for Android's contacts provider (authority "com.android.contacts"): contacts and their data
// rows in an in-memory SQLite database. Raw contacts and contacts are one-to-one here.
package standin;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

public class ContactsProvider extends ContentProvider {
    private static final int CONTACTS = 1, PHONES = 2, DATA = 3;
    private static final String IS_PHONE = "mimetype='" + Phone.CONTENT_ITEM_TYPE + "'";
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null); // in memory
        db.execSQL("CREATE TABLE contacts(_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT)");
        db.execSQL("CREATE TABLE data(_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                + " contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT)");
        db.execSQL("CREATE VIEW contacts_view AS SELECT _id, display_name, CASE WHEN EXISTS(SELECT 1"
                + " FROM data d WHERE d.contact_id = contacts._id AND d." + IS_PHONE
                + ") THEN '1' ELSE '0' END AS has_phone_number FROM contacts");
        db.execSQL("CREATE VIEW data_view AS SELECT d.*, c.display_name AS display_name"
                + " FROM data d LEFT JOIN contacts c ON c._id = d.contact_id");
        return true;
    }

    private static int match(Uri uri) {
        int m = MATCHER.match(uri);
        if (m == UriMatcher.NO_MATCH) throw new IllegalArgumentException("Unknown uri " + uri);
        return m;
    }

    private static String where(int m, String selection) {
        return m != PHONES ? selection : selection == null ? IS_PHONE : IS_PHONE + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        int m = match(uri);
        Cursor c = db.query(m == CONTACTS ? "contacts_view" : "data_view", projection, where(m, selection),
                args, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int m = match(uri);
        ContentValues v = new ContentValues(values);
        long id;
        if (m == CONTACTS) {
            // Android's provider refuses inserts on Contacts.CONTENT_URI because it aggregates
            // contacts from raw contacts, but this stub writes the contact row directly.
            id = db.insertOrThrow("contacts", null, v);
        } else {
            if (m == PHONES) v.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            // Android requires a raw_contact_id on data inserts and derives contact_id itself,
            // while this stub accepts either id and copies it into the other.
            if (!v.containsKey(Data.CONTACT_ID)) v.put(Data.CONTACT_ID, v.getAsString(Data.RAW_CONTACT_ID));
            if (!v.containsKey(Data.RAW_CONTACT_ID)) v.put(Data.RAW_CONTACT_ID, v.getAsString(Data.CONTACT_ID));
            id = db.insertOrThrow("data", null, v);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(m == CONTACTS ? Contacts.CONTENT_URI : Data.CONTENT_URI, id);
    }

    // Update and delete apply to data rows (through data_view, so display_name may be selected on).
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return changed(uri, db.update("data", values, dataRows(uri, selection), args));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return changed(uri, db.delete("data", dataRows(uri, selection), args));
    }

    private static String dataRows(Uri uri, String selection) {
        int m = match(uri);
        // Android's provider can also delete contacts through the contacts uri, whereas this stub
        // rejects both update and delete there.
        if (m == CONTACTS) throw new UnsupportedOperationException(uri.toString());
        String where = where(m, selection);
        return "_id IN (SELECT _id FROM data_view" + (where == null ? "" : " WHERE " + where) + ")";
    }

    private int changed(Uri uri, int count) {
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) { return null; }

    /** Host side: adds a contact with one phone row per number, through the resolver; returns its id. */
    public static long addContact(ContentResolver resolver, String displayName, String... phoneNumbers) {
        ContentValues contact = new ContentValues();
        contact.put(Contacts.DISPLAY_NAME, displayName);
        long id = ContentUris.parseId(resolver.insert(Contacts.CONTENT_URI, contact));
        for (String number : phoneNumbers) {
            ContentValues phone = new ContentValues();
            phone.put(Phone.CONTACT_ID, id);
            phone.put(Phone.NUMBER, number);
            resolver.insert(Phone.CONTENT_URI, phone);
        }
        return id;
    }
}
