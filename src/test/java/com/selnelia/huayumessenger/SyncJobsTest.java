/*
 * Runs the message sync jobs end to end. Rows are written straight into the local DatabaseHandler
 * store, and a user is signed in by writing the shared preferences that the services read. The
 * data sync service, the push listener, the sync adapter and the user-name sync are started as
 * Robolectric services and awaited with Host.idleUntil. The assertions then read back local rows,
 * the backend's MessageMetadata objects and push events, and the Huayu data rows in the contacts
 * provider. Switching signIn between users lets one local database act as both phones.
 */
package com.selnelia.huayumessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.provider.ContactsContract.Data;

import com.quickblox.auth.QBAuth;
import com.quickblox.customobjects.QBCustomObjects;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.messages.model.QBEvent;
import com.quickblox.server.StandInBackend;
import com.quickblox.users.model.QBUser;
import com.selnelia.huayumessenger.activity.InOutBoxActivity;
import com.selnelia.huayumessenger.dbhandler.DatabaseHandler;
import com.selnelia.huayumessenger.domain.HuayuMessageMetaData;
import com.selnelia.huayumessenger.domain.MessageStatus;
import com.selnelia.huayumessenger.gcm.HuayuGcmListenerService;
import com.selnelia.huayumessenger.service.DataSyncIntentService;
import com.selnelia.huayumessenger.service.HuayuUserNameSyncIntentService;
import com.selnelia.huayumessenger.service.SyncService;
import com.selnelia.huayumessenger.util.DateTimeUtil;
import com.selnelia.huayumessenger.util.Md5Util;
import com.selnelia.huayumessenger.util.TagUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.ContactsProvider;

@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

    /**
     * The MIME type of the app's contact data rows; block() writes rows of it and huayuRows()
     * reads them, so it must match what the user-name sync writes.
     */
    private static final String MIMETYPE = "vnd.android.cursor.item/com.selnelia.huayumessenger";
    /**
     * Push texts, compared exactly with the backend events and the notification: a sent message
     * raises NEW_MESSAGE to the receiver, and an answer raises RESPONSE to the sender.
     */
    private static final String NEW_MESSAGE = "You have been sent a new message on Huayu!";
    private static final String RESPONSE = "You got a response message on Huayu!";

    private Application app;
    private DatabaseHandler db;
    /**
     * Recreated in setUp for every test, so their ids hold only within the current test's backend.
     */
    private QBUser ann;
    private QBUser bob;

    @Before
    public void setUp() {
        Host.setUp();
        app = RuntimeEnvironment.getApplication();
        // A handler on the application context, used both to seed rows and to read back what the
        // services wrote, so the assertions hold only if the services use the same database.
        db = new DatabaseHandler(app);
        ann = account("ann", "+447400123456");
        bob = account("bob smith", "+447400654321");
    }

    /**
     * The login is the MD5 of the name, the password is the name plus "-password", and the tags
     * come from TagUtil. signIn and answer rebuild the same login from the name, so the three must
     * stay in step. For example, "bob smith" gets the password "bob smith-password".
     */
    private static QBUser account(String name, String phone) {
        return StandInBackend.createUser(Md5Util.md5(name), name + "-password", phone, TagUtil.userNameToTags(name));
    }

    /**
     * Signs in only by writing the preferences the sync reads: the login (MD5 of the name), the
     * password and the plain tag user name. Nothing is checked against the backend here, so a
     * wrong password shows up only in the sync. commit() writes synchronously, so a service
     * started right after sees the values.
     */
    private void signIn(String name, String password) {
        app.getSharedPreferences("HuayuMessagePreference", Context.MODE_PRIVATE).edit()
                .putString("huayu-user", Md5Util.md5(name)).putString("huayu-password", password)
                .putString("huayu-tag-username", name).commit();
    }

    /** Stores a message as sendQuickBlox does; the photo is a small PNG file. */
    private void send(String from, String to, QBUser receiver, String photo) throws IOException {
        // A file is written only for names ending in .png. Any other name, such as deleted.jpg,
        // leaves no file behind the row, which is how a test gets a photo the sync cannot read.
        File file = new File(app.getFilesDir(), photo);
        if (photo.endsWith(".png")) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        HuayuMessageMetaData m = new HuayuMessageMetaData();
        m.setFromUser(from);
        m.setToUser(to);
        // ImageSaved is the outgoing row's starting state; after a sync that uploads the photo and
        // raises the push, the tests expect PushMessageSent.
        m.setMessageStatus(MessageStatus.ImageSaved);
        m.setSecondsAllowed(60);
        m.setPuzzleId(9);
        m.setMessageText("Guess where");
        m.setTimeCreated(DateTimeUtil.getDateTime());
        m.setTimeOfLastStatusUpdate(DateTimeUtil.getDateTime());
        m.setToPhoneNumber(receiver.getPhone());
        m.setImageUrl("file://" + file.getAbsolutePath());
        m.setToUserId(receiver.getId());
        // The send and received flags are how rows() tells outgoing rows from incoming ones.
        m.setMessageSend(true);
        m.setMessageReceived(false);
        db.addHuayuMessage(m);
    }

    /** A received row, as the inbox seeds a try-me game or the sync stores a message, after play. */
    private void received(String from, String to, String imageId, MessageStatus status, boolean tryMe) {
        HuayuMessageMetaData m = new HuayuMessageMetaData();
        m.setFromUser(from);
        m.setToUser(to);
        m.setMessageStatus(status);
        m.setPuzzleId(5);
        m.setSecondsAllowed(180);
        m.setMessageText("");
        // This id becomes the blobUID of the answer the sync sends back, as the tests check with
        // earlier-uid. The team's try-me game has none.
        m.setImageQuickBloxId(imageId);
        m.setToUserId(0);
        m.setTimeCreated("2016-01-01 10:00:00");
        m.setTimeOfLastStatusUpdate("2016-01-01 10:00:00");
        m.setMessageReceived(true);
        // The tests show that a solved try-me row lets a receiver's sync fetch messages and
        // answers. A failed one from the team is never answered.
        m.setTryMeGame(tryMe);
        db.addHuayuMessage(m);
    }

    /**
     * One DataSyncIntentService pass: create plus startCommand delivers the intent, and the wait
     * ends when the service stops itself. Work the service leaves running after that is not
     * awaited.
     */
    private void sync() {
        DataSyncIntentService service = Robolectric.buildService(DataSyncIntentService.class,
                new Intent(app, DataSyncIntentService.class)).create().startCommand(0, 1).get();
        Host.idleUntil(() -> shadowOf(service).isStoppedBySelf());
    }

    /**
     * Delivers a push the way the GCM receive intent does, with the text under "message". The
     * tests pass NEW_MESSAGE or RESPONSE, and each text leads the listener to fetch different
     * things.
     */
    private void push(String message) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setClass(app, HuayuGcmListenerService.class).putExtra("message", message).putExtra("from", "4711");
        HuayuGcmListenerService service = Robolectric.buildService(HuayuGcmListenerService.class, intent)
                .create().startCommand(0, 1).get();
        Host.idleUntil(() -> shadowOf(service).isStoppedBySelf());
    }

    /**
     * Keeps the order in which getAllMessages returns the rows. Tests index this list by the order
     * they added the rows, for example get(1) for ann's second message.
     */
    private List<HuayuMessageMetaData> rows(boolean sent, String from) {
        List<HuayuMessageMetaData> out = new ArrayList<>();
        for (HuayuMessageMetaData m : db.getAllMessages()) {
            if (m.getMessageSend() == sent && from.equals(m.getFromUser())) out.add(m);
        }
        return out;
    }

    /**
     * Throws IndexOutOfBoundsException when no row matches, which fails the test.
     */
    private HuayuMessageMetaData row(boolean sent, String from) {
        return rows(sent, from).get(0);
    }

    /**
     * Each event is flattened to its text followed by its user-id list, for example NEW_MESSAGE +
     * " [" + bob's id + "]", in the order the backend recorded them.
     */
    private static List<String> events() {
        List<String> out = new ArrayList<>();
        for (QBEvent e : StandInBackend.events()) out.add(e.getMessage() + " " + e.getUserIds());
        return out;
    }

    /**
     * The fields of the index-th MessageMetadata object in creation order. Numbers come back as
     * strings, which is why the assertions compare with "9" and "60".
     */
    private static Map<String, Object> object(int index) {
        return StandInBackend.objects("MessageMetadata").get(index).getFields();
    }

    /** A contact whose Huayu data row is marked BLOCKED. */
    private void block(String userName) {
        long contact = ContactsProvider.addContact(app.getContentResolver(), userName, "+447400999999");
        ContentValues values = new ContentValues();
        // The sync sees the block only through this data row: DATA1 holds the user name and DATA2
        // the BLOCKED marker, under the app's MIME type.
        values.put(Data.RAW_CONTACT_ID, contact);
        values.put(Data.MIMETYPE, MIMETYPE);
        values.put(Data.DATA1, userName);
        values.put(Data.DATA2, "BLOCKED");
        app.getContentResolver().insert(Data.CONTENT_URI, values);
    }

    private List<String> huayuRows() {
        List<String> out = new ArrayList<>();
        // Each row becomes "contactId userName blockState userId", sorted by contact id, so the
        // expected lists follow the order in which the contacts were added.
        try (Cursor c = app.getContentResolver().query(Data.CONTENT_URI,
                new String[] {Data.CONTACT_ID, Data.DATA1, Data.DATA2, Data.DATA3}, Data.MIMETYPE + "=?",
                new String[] {MIMETYPE}, Data.CONTACT_ID)) {
            while (c.moveToNext()) out.add(c.getLong(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getString(3));
        }
        return out;
    }

    /**
     * Same run-and-wait pattern as sync(), for the user-name sync service.
     */
    private void syncUserNames() {
        HuayuUserNameSyncIntentService service = Robolectric.buildService(HuayuUserNameSyncIntentService.class,
                new Intent(app, HuayuUserNameSyncIntentService.class)).create().startCommand(0, 1).get();
        Host.idleUntil(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void syncSendsMessageAndBringsBackTheAnswer() throws IOException {
        // ann sends to bob. One sync uploads the photo, writes one MessageMetadata object and
        // raises NEW_MESSAGE to bob alone.
        signIn("ann", "ann-password");
        send("ann", "bob smith", bob, "my photo.png");
        sync();
        HuayuMessageMetaData sent = row(true, "ann");
        assertEquals(MessageStatus.PushMessageSent, sent.getMessageStatus());
        assertNotNull(sent.getImageQuickBloxId());
        assertEquals(1, StandInBackend.objects("MessageMetadata").size());
        Map<String, Object> object = object(0);
        assertEquals(sent.getImageQuickBloxId(), object.get("blobUID"));
        assertEquals("ann", object.get("fromUsername"));
        assertEquals("bob smith", object.get("toUsername"));
        assertEquals("2", object.get("status"));
        assertEquals("Guess where", object.get("text"));
        assertEquals("9", object.get("puzzleId"));
        assertEquals("60", object.get("secondsAllowed"));
        assertEquals(Arrays.asList("+447400654321"), object.get("toPhoneNumber"));
        assertEquals(String.valueOf(DateTimeUtil.getDateTimeInMilliSecond(sent.getTimeCreated())), object.get("timeCreated"));
        assertTrue(Long.parseLong((String) object.get("timeCreated")) > 1400000000000L);
        assertEquals(Arrays.asList(NEW_MESSAGE + " [" + bob.getId() + "]"), events());

        // The receiver, who solved a try-me game long ago
        received("Huayu Team", "Huayu Team", null, MessageStatus.SolveSucceeded, true);
        // Switching the preferences to bob makes the same database act as his phone. The solved
        // try-me row lets his sync fetch ann's message as an ImageUploaded inbox row.
        signIn("bob smith", "bob smith-password");
        sync();
        HuayuMessageMetaData inbox = row(false, "ann");
        assertEquals(MessageStatus.ImageUploaded, inbox.getMessageStatus());
        assertEquals("bob smith", inbox.getToUser());
        assertEquals(sent.getImageQuickBloxId(), inbox.getImageQuickBloxId());
        assertEquals(sent.getTimeCreated(), inbox.getTimeCreated());
        assertEquals("Guess where", inbox.getMessageText());
        assertEquals(9, inbox.getPuzzleId());
        assertEquals(60, inbox.getSecondsAllowed());
        // Fetching leaves the try-me row as it was and writes no object.
        assertEquals(MessageStatus.SolveSucceeded, row(false, "Huayu Team").getMessageStatus());
        assertEquals(1, StandInBackend.objects("MessageMetadata").size());

        // Solved as the game records it: the answer goes back, the message is not fetched again
        db.updateReceivedMessageByStatusAndImage(inbox.getId(), MessageStatus.SolveSucceeded, true, "/x.png");
        sync();
        assertEquals(MessageStatus.SolveSucceededMetadataSent, row(false, "ann").getMessageStatus());
        // There are still two received rows: ann's message is not fetched a second time, even
        // though its object stays on the backend.
        assertEquals(2, db.getAllReceivedMessages().size());
        assertEquals(2, StandInBackend.objects("MessageMetadata").size());
        assertEquals("6", object(1).get("status"));
        assertEquals(sent.getImageQuickBloxId(), object(1).get("blobUID"));
        assertEquals(Arrays.asList(NEW_MESSAGE + " [" + bob.getId() + "]", RESPONSE + " [" + ann.getId() + "]"), events());

        // Back as ann, the sync reads bob's answer object and moves her sent row to SolveSucceeded
        // without raising another push.
        signIn("ann", "ann-password");
        sync();
        assertEquals(MessageStatus.SolveSucceeded, row(true, "ann").getMessageStatus());
        assertEquals(2, events().size());
    }

    @Test
    public void receiverSyncSkipsBlockedSendersAndSendsFailuresBack() throws IOException {
        // carl and ann each send to bob. carl is then blocked on this phone, and an earlier failed
        // game from ann is seeded without its answer sent.
        account("carl", "+447400111222");
        signIn("carl", "carl-password");
        send("carl", "bob smith", bob, "c.png");
        sync();
        signIn("ann", "ann-password");
        send("ann", "bob smith", bob, "a.png");
        sync();
        block("carl");
        received("ann", "bob smith", "earlier-uid", MessageStatus.SolveFailed, false);
        signIn("bob smith", "bob smith-password");
        sync();
        // Nothing from the blocked sender reaches the inbox. ann's new message and the seeded game
        // are her two rows.
        assertEquals(0, rows(false, "carl").size());
        assertEquals(2, rows(false, "ann").size());
        // The seeded row was added first, so row() returns it. Its failure went back as the third
        // object, carrying the seeded blob id.
        assertEquals(MessageStatus.SolveFailedMetadataSent, row(false, "ann").getMessageStatus());
        assertEquals(MessageStatus.ImageUploaded, rows(false, "ann").get(1).getMessageStatus());
        assertEquals(3, StandInBackend.objects("MessageMetadata").size());
        assertEquals("5", object(2).get("status"));
        assertEquals("earlier-uid", object(2).get("blobUID"));
        assertEquals("ann", object(2).get("fromUsername"));
        assertEquals(RESPONSE + " [" + ann.getId() + "]", events().get(2));
    }

    @Test
    public void wrongPasswordChangesNothingAndUnreadablePhotoWaits() throws IOException {
        // With a wrong password the pass changes nothing locally or on the backend: the sent row
        // stays ImageSaved and the failed game gets no answer.
        signIn("ann", "not-her-password");
        send("ann", "bob smith", bob, "a.png");
        received("bob smith", "ann", "earlier-uid", MessageStatus.SolveFailed, false);
        sync();
        assertEquals(MessageStatus.ImageSaved, row(true, "ann").getMessageStatus());
        assertEquals(MessageStatus.SolveFailed, row(false, "bob smith").getMessageStatus());
        assertEquals(0, StandInBackend.objects("MessageMetadata").size());
        assertEquals(0, events().size());

        // With the right password the png message goes out. deleted.jpg has no file behind it, so
        // its row stays ImageSaved for a later pass.
        signIn("ann", "ann-password");
        send("ann", "bob smith", bob, "deleted.jpg");
        sync();
        assertEquals(MessageStatus.PushMessageSent, rows(true, "ann").get(0).getMessageStatus());
        assertEquals(MessageStatus.ImageSaved, rows(true, "ann").get(1).getMessageStatus());
        assertEquals(NEW_MESSAGE + " [" + bob.getId() + "]", events().get(0));
    }

    @Test
    public void syncFrameworkRunsTheSyncAdapter() throws Exception {
        signIn("ann", "ann-password");
        send("ann", "bob smith", bob, "photo.png");
        received("bob smith", "ann", "earlier-uid", MessageStatus.SolveSucceeded, false);
        // a try-me game failed, and the team has an account of its own: it gets no answer
        received("Huayu Team", "Huayu Team", null, MessageStatus.SolveFailed, true);
        account("Huayu Team", null);
        // The adapter is found the way the manifest declares it. Resolving the sync-adapter action
        // must name SyncService, and its meta-data XML gives the account type and content
        // authority used to start the sync.
        Intent bind = new Intent("android.content.SyncAdapter").setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveService(bind, PackageManager.GET_META_DATA);
        assertEquals(SyncService.class.getName(), info.serviceInfo.name);
        XmlResourceParser xml = app.getResources().getXml(info.serviceInfo.metaData.getInt("android.content.SyncAdapter"));
        // Skips to the root element, which carries the sync-adapter attributes.
        while (xml.next() != XmlResourceParser.START_TAG) { }
        String android = "http://schemas.android.com/apk/res/android";
        Account account = new Account("ann", xml.getAttributeValue(android, "accountType"));
        IBinder binder = Robolectric.buildService(SyncService.class, bind).create().get().onBind(bind);
        AtomicBoolean finished = new AtomicBoolean();
        ShadowBinder.setCallingUid(Process.SYSTEM_UID); // the sync manager calls from the system
        // The wait below ends only when onFinished runs, so a sync that never reports finishing
        // fails by timeout. Heartbeats are ignored.
        ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                finished.set(true);
            }
        }, xml.getAttributeValue(android, "contentAuthority"), account, new Bundle());
        Host.idleUntil(finished::get);
        HuayuMessageMetaData sent = row(true, "ann");
        assertEquals(MessageStatus.PushMessageSent, sent.getMessageStatus());
        assertEquals(sent.getImageQuickBloxId(), object(0).get("blobUID"));
        assertEquals("2", object(0).get("status"));
        assertEquals("6", object(1).get("status"));
        assertEquals("earlier-uid", object(1).get("blobUID"));
        // One adapter pass both sends ann's message and answers bob's earlier game. That gives two
        // objects and two pushes, and nothing goes to the team account.
        assertEquals(MessageStatus.SolveSucceededMetadataSent, row(false, "bob smith").getMessageStatus());
        assertEquals(Arrays.asList(NEW_MESSAGE + " [" + bob.getId() + "]", RESPONSE + " [" + bob.getId() + "]"), events());
    }

    /** The receiver's answer to a sent row, as their sync puts it on the backend. */
    private static void answer(String receiver, HuayuMessageMetaData sent, MessageStatus status) throws Exception {
        QBAuth.createSession(new QBUser(Md5Util.md5(receiver), receiver + "-password"));
        QBCustomObject object = new QBCustomObject("MessageMetadata");
        object.put("timeCreated", DateTimeUtil.getDateTimeInMilliSecond(sent.getTimeCreated()));
        object.put("fromUsername", sent.getFromUser());
        object.put("toUsername", sent.getToUser());
        object.put("status", status.ordinal());
        object.put("blobUID", sent.getImageQuickBloxId());
        QBCustomObjects.createObjects(Arrays.asList(object));
    }

    @Test
    public void answersReachTheSenderInWhicheverOrderTheyCome() throws Exception {
        // The answers arrive out of order. carl's answer to the second message comes by push
        // first, then bob's answer to the first comes by a plain sync, and each must still land on
        // its own sent row.
        QBUser carl = account("carl", "+447400111222");
        // ann solved a try-me game: her syncs fetch answers too
        received("Huayu Team", "Huayu Team", null, MessageStatus.SolveSucceeded, true);
        signIn("ann", "ann-password");
        send("ann", "bob smith", bob, "a.png");
        send("ann", "carl", carl, "b.png");
        sync();
        answer("carl", rows(true, "ann").get(1), MessageStatus.SolveSucceeded);
        push(RESPONSE);
        answer("bob smith", rows(true, "ann").get(0), MessageStatus.SolveFailed);
        sync();
        assertEquals(MessageStatus.SolveFailed, rows(true, "ann").get(0).getMessageStatus());

        send("ann", "bob smith", bob, "c.png");
        send("ann", "carl", carl, "d.png");
        sync();
        // The second round uses indices 2 and 3 for the newer messages. carl's failure arrives by
        // sync before bob's success arrives by push.
        answer("carl", rows(true, "ann").get(3), MessageStatus.SolveFailed);
        sync();
        answer("bob smith", rows(true, "ann").get(2), MessageStatus.SolveSucceeded);
        push(RESPONSE);
        List<MessageStatus> statuses = new ArrayList<>();
        for (HuayuMessageMetaData sent : rows(true, "ann")) statuses.add(sent.getMessageStatus());
        // In the order the rows were added: bob failed, carl succeeded, bob succeeded, carl
        // failed. Each status follows its own answer, whatever the arrival order.
        assertEquals(Arrays.asList(MessageStatus.SolveFailed, MessageStatus.SolveSucceeded, MessageStatus.SolveSucceeded, MessageStatus.SolveFailed), statuses);
    }

    @Test
    public void pushFetchesNewMessagesAndNotifies() throws Exception {
        // A NEW_MESSAGE push to bob fetches ann's message without a full sync. It also posts
        // notification id 0, and tapping it opens InOutBoxActivity.
        signIn("ann", "ann-password");
        send("ann", "bob smith", bob, "photo.png");
        sync();
        signIn("bob smith", "bob smith-password");
        push(NEW_MESSAGE);
        HuayuMessageMetaData inbox = row(false, "ann");
        assertEquals(MessageStatus.ImageUploaded, inbox.getMessageStatus());
        assertEquals(row(true, "ann").getImageQuickBloxId(), inbox.getImageQuickBloxId());
        assertEquals("Guess where", inbox.getMessageText());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals(NEW_MESSAGE, shadowOf(notification).getContentText());
        // Sending the PendingIntent lets the shadow application record the activity start, which
        // getNextStartedActivity then returns.
        notification.contentIntent.send();
        assertEquals(InOutBoxActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pushSkipsBlockedSendersAndBringsSendersTheirAnswers() throws Exception {
        account("carl", "+447400111222");
        signIn("carl", "carl-password");
        send("carl", "bob smith", bob, "c.png");
        sync();
        signIn("ann", "ann-password");
        send("ann", "bob smith", bob, "a.png");
        sync();
        block("carl");
        signIn("bob smith", "bob smith-password");
        push(NEW_MESSAGE);
        assertEquals(0, rows(false, "carl").size());
        HuayuMessageMetaData inbox = row(false, "ann");
        // Marks the fetched row failed directly. The following sync, still as bob, sends the
        // answer that ann's RESPONSE push then reads.
        db.updateReceivedMessageByStatus(inbox.getId(), MessageStatus.SolveFailed, true);
        sync();
        signIn("ann", "ann-password");
        push(RESPONSE);
        assertEquals(MessageStatus.SolveFailed, row(true, "ann").getMessageStatus());
        // carl's row stays at PushMessageSent because bob, who blocked him, never answered.
        assertEquals(MessageStatus.PushMessageSent, row(true, "carl").getMessageStatus());
    }

    @Test
    public void contactsWithAccountsGetTheirUserNames() {
        // Bob's contact holds only a national number, which must match bob's +44 account under the
        // gb SIM country Host sets. ann's contact has an unparseable number before her
        // international one. Dan matches no account and gets no data row.
        long bobContact = ContactsProvider.addContact(app.getContentResolver(), "Bob", "07400 654321");
        long annContact = ContactsProvider.addContact(app.getContentResolver(), "Me", "n/a", "+44 7400 123456");
        ContactsProvider.addContact(app.getContentResolver(), "Dan", "07400 999999");
        signIn("ann", "ann-password");
        syncUserNames();
        assertEquals(Arrays.asList(bobContact + " bob smith NOT_BLOCKED " + bob.getId(),
                annContact + " ann NOT_BLOCKED " + ann.getId()), huayuRows());

        // Run again after Bob was blocked under an old name: only the name is written
        ContentValues values = new ContentValues();
        // Only DATA1 and DATA2 change here, so the contact id and the stored user id stay as the
        // first run wrote them.
        values.put(Data.DATA1, "bobby");
        values.put(Data.DATA2, "BLOCKED");
        app.getContentResolver().update(Data.CONTENT_URI, values, Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                new String[] {String.valueOf(bobContact), MIMETYPE});
        syncUserNames();
        assertEquals(Arrays.asList(bobContact + " bob smith BLOCKED " + bob.getId(),
                annContact + " ann NOT_BLOCKED " + ann.getId()), huayuRows());

        // More accounts than one page of the user search holds
        for (int i = 10; i < 20; i++) {
            // With i from 10 to 19, each account gets +4474001234i and each contact 074001234i.
            // Those ten rows plus bob's and ann's make the 12 that are expected.
            account("friend" + i, "+4474001234" + i);
            ContactsProvider.addContact(app.getContentResolver(), "Friend " + i, "074001234" + i);
        }
        syncUserNames();
        assertEquals(12, huayuRows().size());
    }
}
