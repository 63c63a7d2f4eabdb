/*
 * Robolectric tests of composing and sending a message: choosing a photo by gallery or camera,
 * typing text, picking a game and its time limit, trying the game out, and sending to phone
 * contacts, with an SMS offer for those without an account. Each test signs in through shared
 * preferences where it needs to, registers contacts and images with the ContactsProvider and
 * MediaProvider helpers, and drives the composer's tabs through clicks on their views. Started
 * activities are taken from the application's queue in order and built from their intents, so each
 * screen sees what the previous one passed on. Results are checked in preferences, the local
 * database, the started intents and the events sent to the games' CoronaView.
 */
package com.selnelia.huayumessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ansca.corona.CoronaView;
import com.quickblox.server.StandInBackend;
import com.selnelia.huayumessenger.activity.GalleryActivity;
import com.selnelia.huayumessenger.activity.InOutBoxActivity;
import com.selnelia.huayumessenger.activity.InboxImageMsgContactActivity;
import com.selnelia.huayumessenger.activity.PhotoActivity;
import com.selnelia.huayumessenger.dbhandler.DatabaseHandler;
import com.selnelia.huayumessenger.domain.HuayuMessageMetaData;
import com.selnelia.huayumessenger.domain.MessageStatus;
import com.selnelia.huayumessenger.fragments.SendMessageFragment;
import com.selnelia.huayumessenger.service.DataSyncIntentService;
import com.selnelia.huayumessenger.util.Md5Util;
import com.selnelia.huayumessenger.util.TagUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.function.Predicate;

import standin.ContactsProvider;
import standin.MediaProvider;

@RunWith(RobolectricTestRunner.class)
public class ComposeJobsTest {

    /**
     * Set in setUp, after Host.setUp(), so each test uses the current application.
     */
    private Application app;

    @Before
    public void setUp() {
        Host.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    // The outbox's send icon, Gallery in its popup, a picked image shown on the image tab.
    @Test
    public void outboxPopupGalleryPickShowsOnImageTab() throws Exception {
        ListView popup = sendIconPopup();
        // Row 0 of the popup is Camera and row 1 is Gallery; the taps in these tests depend on
        // that order.
        assertNotNull(find(popup.getChildAt(0), "Camera"));
        assertNotNull(find(popup.getChildAt(1), "Gallery"));
        popup.performItemClick(popup.getChildAt(1), 1, 1);

        File photo = png("picked.png", 40, 30);
        Intent composerIntent = pick(started(GalleryActivity.class), photo);
        assertEquals("file://" + photo.getPath(), composerIntent.getStringExtra("ImageUri"));
        assertShown(Robolectric.buildActivity(InboxImageMsgContactActivity.class, composerIntent).setup().get(), 40, 30);
    }

    // Camera from the outbox popup and from the composer's button; the photo taken is shown.
    @Test
    public void cameraPhotoShowsOnImageTab() throws Exception {
        ListView popup = sendIconPopup();
        popup.performItemClick(popup.getChildAt(0), 0, 0);
        // The popup's Camera row only starts PhotoActivity; the camera screen itself is driven
        // from the composer's button below.
        started(PhotoActivity.class);

        InboxImageMsgContactActivity composer = Robolectric.buildActivity(InboxImageMsgContactActivity.class).setup().get();
        // A composer opened without an image shows no bitmap.
        assertShown(composer, 0, 0);
        // The Camera button is looked up on the image tab page, the parent of the photo view.
        find((View) composer.findViewById(R.id.photo_selected).getParent(), "Camera").performClick();
        PhotoActivity camera = Robolectric.buildActivity(PhotoActivity.class, started(PhotoActivity.class)).setup().get();
        Intent capture = shadowOf(camera).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // Writes a 24 x 16 PNG to the EXTRA_OUTPUT URI, where a camera would store its picture,
        // before the result is delivered.
        png(app.getContentResolver().openOutputStream((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), 24, 16);
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        assertTrue(camera.isFinishing());
        Intent back = started(InboxImageMsgContactActivity.class);
        String photo = back.getStringExtra("ImageUri");
        // The photo is kept under Pictures/HuayuMessengerApp with a numbered name, and the same
        // URI is saved in preferences.
        assertTrue(photo, photo.matches("file://.*/Pictures/HuayuMessengerApp/photo_[0-9]+\\.jpg"));
        assertEquals(photo, prefs().getString("ImageUri", null));
        assertShown(Robolectric.buildActivity(InboxImageMsgContactActivity.class, back).setup().get(), 24, 16);
    }

    @Test
    public void cancelledCameraOrPickChangesNothing() {
        InboxImageMsgContactActivity composer = Robolectric.buildActivity(InboxImageMsgContactActivity.class).setup().get();
        View page = (View) composer.findViewById(R.id.photo_selected).getParent();
        find(page, "Camera").performClick();
        Intent photoIntent = started(PhotoActivity.class);
        find(page, "Gallery").performClick();
        Intent galleryIntent = started(GalleryActivity.class);
        // Both choosers are tried the same way: a cancelled result must close them without
        // starting anything.
        for (Intent intent : new Intent[] {photoIntent, galleryIntent}) {
            Class<? extends Activity> screen = intent == photoIntent ? PhotoActivity.class : GalleryActivity.class;
            Activity chooser = Robolectric.buildActivity(screen, intent).setup().get();
            shadowOf(chooser).receiveResult(shadowOf(chooser).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
            assertTrue(chooser.isFinishing());
            assertNull(shadowOf(chooser).getNextStartedActivity());
        }
        // No image URI is stored after either cancel.
        assertNull(prefs().getString("ImageUri", null));
    }

    // Text, game and time are stored; try it out opens the game, which gets "Get Ready..." and the photo.
    @Test
    public void composeTextGameTimeAndTryItOut() throws Exception {
        File photo = png("try.png", 20, 20);
        InboxImageMsgContactActivity composer = composer(photo);
        // The text field is on tab 1, the game icons and time bar on tab 2, and the contact list
        // on tab 3.
        tab(composer, 1);
        ((TextView) composer.findViewById(R.id.edtInput)).setText("Find me");
        tab(composer, 2);
        composer.findViewById(R.id.memory_icon_easy).performClick();
        SeekBar seekBar = (SeekBar) composer.findViewById(R.id.seekBar1);
        // The slide also stores the time, so it can be checked in preferences without leaving the
        // tab.
        slide(seekBar, 95);
        assertEquals("Quite easy, 80% of people solve this.", ((TextView) composer.findViewById(R.id.pick_game_text)).getText().toString());
        assertEquals("Find me", prefs().getString("huayuTextMessage", null));
        // The easy pairs icon stores game id 9.
        assertEquals(9, prefs().getInt("gameId", 0));
        assertEquals(95, prefs().getInt("huayuTime", 0));

        find(composer.findViewById(R.id.seekBar1).getRootView(), "Try it out").performClick();
        Intent game = started(PairsActivity.class);
        // Try it out marks the game intent with the tryItOutGame extra.
        assertEquals("tryItOutGame", game.getStringExtra("tryItOutGame"));
        Hashtable<Object, Object> event = gameEvent(Robolectric.buildActivity(PairsActivity.class, game).setup().get());
        assertEquals("pairsEvent", event.get("name"));
        assertEquals("Get Ready...", event.get("gameText"));
        assertEquals(photo.getPath(), event.get("imageAbsolutePath"));
        assertEquals("Find me", event.get("messageText"));
        assertEquals(95, event.get("timeLimit"));
    }

    // Each icon stores its game id; try it out opens that game's screen, which sends the engine its event.
    @Test
    public void eachGameTriesOutOnItsScreen() throws Exception {
        File photo = png("games.png", 20, 20);
        InboxImageMsgContactActivity composer = composer(photo);
        tab(composer, 1);
        tab(composer, 2);
        // The icons in order of game id: icon i stores id 5 + i, so ids 5 to 8 are brick games, 9
        // and 10 pairs, and 11 to 13 stitch-up.
        int[] icons = {R.id.breakout_icon_easiest, R.id.breakout_icon_easy, R.id.breakout_icon_medium, R.id.breakout_icon_hard,
                R.id.memory_icon_easy, R.id.memory_icon_hard, R.id.stitch_up_icon_easy, R.id.stitch_up_icon_medium, R.id.stitch_up_icon_hard};
        View tryItOut = find(composer.findViewById(R.id.seekBar1).getRootView(), "Try it out");
        for (int i = 0; i < icons.length; i++) {
            composer.findViewById(icons[i]).performClick();
            assertEquals(5 + i, prefs().getInt("gameId", 0));
            tryItOut.performClick();
            // Which screen opens, chosen from i: 0 to 3 the brick screen, 4 and 5 pairs, 6 to 8
            // stitch-up.
            Class<? extends Activity> screen = i < 4 ? MainActivity.class : i < 6 ? PairsActivity.class : StitchUpActivity.class;
            Hashtable<Object, Object> event = gameEvent(Robolectric.buildActivity(screen, started(screen)).setup().get());
            assertEquals(i < 4 ? "breakoutEvent" : i < 6 ? "pairsEvent" : "stitchUpEvent", event.get("name"));
            assertEquals(5 + i, event.get("difficultyLevel"));
            assertEquals("Get Ready...", event.get("gameText"));
            assertEquals(photo.getPath(), event.get("imageAbsolutePath"));
            // The event carries the tryItOutGame marker and the chosen game id as difficultyLevel.
            assertEquals("tryItOutGame", event.get("tryItOutGame"));
        }
    }

    // The verdict follows the thresholds of the picked game; the time is stored on release.
    @Test
    public void verdictFollowsPickedGamesThresholds() {
        InboxImageMsgContactActivity composer = Robolectric.buildActivity(InboxImageMsgContactActivity.class).setup().get();
        tab(composer, 1);
        tab(composer, 2);
        SeekBar seekBar = (SeekBar) composer.findViewById(R.id.seekBar1);
        TextView verdict = (TextView) composer.findViewById(R.id.pick_game_text);
        String easy = "Easy. Everyone will solve this.", quiteEasy = "Quite easy, 80% of people solve this.",
                half = "Only 50% of people will solve this.", hard = "This is hard, maybe 20% will succeed.",
                impossible = "Woah! That's impossible! No-one will solve that!";
        // Each step is {icon to click or 0, time to slide to, expected verdict}. A 0 keeps the
        // game picked before, so each group of steps tests one game's boundaries. With no icon
        // clicked, for example, 90 gives the easy verdict and 89 the next one.
        Object[][] steps = {{0, 90, easy}, {0, 10, "It's possible...but only just!"}, {0, 89, quiteEasy}, {0, 9, impossible},
                {0, 40, half}, {0, 20, hard}, {R.id.breakout_icon_easy, 110, easy}, {0, 10, impossible}, {0, 30, hard},
                {R.id.memory_icon_hard, 90, half}, {0, 49, impossible}, {0, 110, quiteEasy},
                {R.id.stitch_up_icon_medium, 140, easy}, {0, 80, half}, {0, 100, quiteEasy}, {0, 139, quiteEasy}};
        for (Object[] step : steps) {
            if ((Integer) step[0] != 0) {
                composer.findViewById((Integer) step[0]).performClick();
            }
            slide(seekBar, (Integer) step[1]);
            // Every slide updates the time label, and the release stores the same number as
            // huayuTime.
            assertEquals("Time Allowed:" + step[1], ((TextView) composer.findViewById(R.id.time_allowed_text)).getText().toString());
            assertEquals(step[2], verdict.getText().toString());
            assertEquals(step[1], prefs().getInt("huayuTime", -1));
        }
    }

    // Two account holders and one without; Yes to the SMS offer, then sync and the in/out box.
    @Test
    public void sendToContactsOffersSmsThenSyncs() throws Exception {
        signedIn("Sender Sam", "+447700900001");
        // Two of the three contacts have accounts; Cat has none and so gets the SMS offer.
        int ann = StandInBackend.createUser(Md5Util.md5("Ann"), "annpassword", "+447700900002", TagUtil.userNameToTags("Ann")).getId();
        int bob = StandInBackend.createUser(Md5Util.md5("Bob"), "bobpassword", "+447700900003", TagUtil.userNameToTags("Bob")).getId();
        // The numbers are in three formats (spaced local, unspaced local, spaced international).
        // The rows below show all of them stored in one +44 form, which is what matches them to
        // accounts.
        ContactsProvider.addContact(app.getContentResolver(), "Ann", "07700 900002");
        ContactsProvider.addContact(app.getContentResolver(), "Bob", "07700900003");
        ContactsProvider.addContact(app.getContentResolver(), "Cat", "+44 7700 900004");
        File photo = png("send.png", 20, 20);
        InboxImageMsgContactActivity composer = composer(photo);
        tab(composer, 1);
        ((TextView) composer.findViewById(R.id.edtInput)).setText("Hi");
        tab(composer, 2);
        composer.findViewById(R.id.stitch_up_icon_hard).performClick();
        slide((SeekBar) composer.findViewById(R.id.seekBar1), 60);
        // Contacts 0 to 2 are selected and Send tapped; the list holds just the three contacts.
        assertEquals(3, send(composer, 0, 1, 2).getCount());
        // The rows are written before the SMS dialog appears, so they can be checked while it is
        // open.
        Host.idleUntil(() -> composer.getFragmentManager().findFragmentByTag("dialog") != null);

        List<HuayuMessageMetaData> rows = new DatabaseHandler(app).getAllMessages();
        assertEquals(3, rows.size());
        for (HuayuMessageMetaData row : rows) {
            assertEquals(MessageStatus.ImageSaved, row.getMessageStatus());
            assertEquals("Sender Sam|Hi|13|60|file://" + photo.getPath() + "|true", row.getFromUser() + "|" + row.getMessageText()
                    + "|" + row.getPuzzleId() + "|" + row.getSecondsAllowed() + "|" + row.getImageUrl() + "|" + row.getMessageSend());
            String to = row.getToPhoneNumber() + " " + row.getToUser() + " " + row.getToUserId();
            // A contact without an account has a null user name and user id 0.
            assertTrue(to, to.equals("+447700900002 Ann " + ann) || to.equals("+447700900003 Bob " + bob) || to.equals("+447700900004 null 0"));
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The offer ends with the names of the contacts without an account, one per line, each
        // followed by ";".
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith("an SMS message?\nCat;"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The SMS intent names no component, so no class is checked.
        Intent sms = started(null);
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        // The address is every number without an account, each followed by ";".
        assertEquals("+447700900004;", sms.getStringExtra("address"));
        // The sync service does not start while the SMS screen is open.
        assertNull(shadowOf(app).getNextStartedService());

        // Any result from the SMS screen, here a cancel, goes on to the sync and the box.
        shadowOf(composer).receiveResult(sms, Activity.RESULT_CANCELED, null);
        assertSyncedAndInOutBox();
    }

    // None selected (a second tap unselects) or over 30: refused with a message and nothing stored; 30 go on.
    @Test
    public void sendRefusesNoneOrOverThirtyContacts() {
        signedIn("Sender Sam", "+447700900001");
        for (int i = 0; i < 31; i++) {
            // Zero-padded names and numbers keep the list in the order the contacts were added, so
            // row i is Friend i.
            ContactsProvider.addContact(app.getContentResolver(), String.format("Friend %02d", i), String.format("07700 9001%02d", i));
        }
        InboxImageMsgContactActivity composer = Robolectric.buildActivity(InboxImageMsgContactActivity.class).setup().get();
        tab(composer, 3);
        ListView contacts = (ListView) composer.findViewById(R.id.contact_list);
        // A row shows the name and the number on two lines.
        assertEquals("Friend 00\n07700 900100", contacts.getItemAtPosition(0));
        tap(contacts, 0);
        assertTrue(contacts.isItemChecked(0));
        // A second tap on a row unselects it.
        tap(contacts, 0);
        assertFalse(contacts.isItemChecked(0));
        View send = find(contacts.getRootView(), "Send");
        send.performClick();
        assertEquals("Please select at least one contact", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        for (int i = 0; i < 31; i++) {
            tap(contacts, i);
        }
        send.performClick();
        assertEquals("Only a maximum of 30 contacts can be selected at once", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Idles so that any send work would have finished before the checks show nothing was
        // stored and no dialog was added.
        idle();
        assertEquals(0, new DatabaseHandler(app).getAllMessages().size());
        assertNull(composer.getFragmentManager().findFragmentByTag("dialog"));

        // Unselecting the last row leaves exactly 30, the largest number accepted.
        tap(contacts, 30);
        // A wrong password makes the send fail after the count check passes, with nothing stored.
        prefs().edit().putString("huayu-password", "wrong").commit();
        send.performClick();
        // The progress bar is hidden when the failure is reported, so the test waits for that
        // before checking the message.
        Host.idleUntil(() -> composer.findViewById(R.id.contact_list_progress_bar).getVisibility() == View.GONE);
        assertEquals("The message could not be sent. Please try again", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, new DatabaseHandler(app).getAllMessages().size());

        prefs().edit().putString("huayu-password", "password1").commit();
        send.performClick();
        Host.idleUntil(() -> composer.getFragmentManager().findFragmentByTag("dialog") != null);
        // With the right password, one row is stored per contact: 30.
        assertEquals(30, new DatabaseHandler(app).getAllMessages().size());
    }

    // No to the SMS offer, or only account holders: sync and the in/out box without an SMS.
    @Test
    public void smsDeclinedOrNotNeededSyncsAndOpensInOutBox() {
        signedIn("Sender Sam", "+447700900001");
        StandInBackend.createUser(Md5Util.md5("Ann"), "annpassword", "+447700900002", TagUtil.userNameToTags("Ann"));
        ContactsProvider.addContact(app.getContentResolver(), "Ann", "07700 900002");
        ContactsProvider.addContact(app.getContentResolver(), "Cat", "07700 900004");
        InboxImageMsgContactActivity composer = Robolectric.buildActivity(InboxImageMsgContactActivity.class).setup().get();
        send(composer, 0, 1);
        Host.idleUntil(() -> composer.getFragmentManager().findFragmentByTag("dialog") != null);
        // No to the SMS offer goes straight to the sync and the box.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertSyncedAndInOutBox();
        // Only the box was started; no SMS screen was queued.
        assertNull(shadowOf(app).getNextStartedActivity());

        InboxImageMsgContactActivity again = Robolectric.buildActivity(InboxImageMsgContactActivity.class).setup().get();
        // Only an account holder is selected, so no SMS dialog is shown and the box opens at once.
        send(again, 0);
        Host.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertSyncedAndInOutBox();
        assertNull(again.getFragmentManager().findFragmentByTag("dialog"));
        // Two rows from the first send and one from the second.
        assertEquals(3, new DatabaseHandler(app).getAllMessages().size());
    }

    // The numbers gathered by the contact taps, listed by SendMessageFragment.
    @Test
    public void sendMessageFragmentListsGatheredNumbers() {
        ContactsProvider.addContact(app.getContentResolver(), "Ann", "07700 900002");
        ContactsProvider.addContact(app.getContentResolver(), "Bob", "07700900003");
        ActivityController<InboxImageMsgContactActivity> controller = Robolectric.buildActivity(InboxImageMsgContactActivity.class).setup();
        InboxImageMsgContactActivity composer = controller.get();
        // The fragment is added by hand; before any contact is tapped, its list has no adapter.
        composer.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SendMessageFragment()).commitNow();
        ListView numbers = (ListView) composer.findViewById(R.id.phonelist);
        assertNull(numbers.getAdapter());

        tab(composer, 3);
        ListView contacts = (ListView) composer.findViewById(R.id.contact_list);
        tap(contacts, 0);
        tap(contacts, 1);
        // Pausing and resuming the composer makes the fragment list the numbers gathered so far,
        // in the +44 form and in the order tapped.
        controller.pause().resume();
        assertEquals(2, numbers.getAdapter().getCount());
        assertEquals("+447700900002", numbers.getAdapter().getItem(0));
        assertEquals("+447700900003", numbers.getAdapter().getItem(1));
    }

    // The contact tab: the rows tapped, then Send.
    private static ListView send(Activity composer, int... rows) {
        // Opens the contact tab, selects the given rows and taps Send; returns the contact list
        // for further checks.
        tab(composer, 3);
        ListView contacts = (ListView) composer.findViewById(R.id.contact_list);
        for (int row : rows) {
            tap(contacts, row);
        }
        find(contacts.getRootView(), "Send").performClick();
        return contacts;
    }

    private void assertSyncedAndInOutBox() {
        // The sync service is started first and the box after it; both are taken off their queues.
        assertEquals(DataSyncIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        started(InOutBoxActivity.class);
    }

    private static void tap(ListView list, int position) {
        // Uses the laid-out child at that position, so the row must be on screen, and passes the
        // adapter's id as performItemClick's id.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
    }

    private void signedIn(String name, String phone) {
        // The account and the stored credentials share "password1", so a sign-in succeeds until a
        // test stores another password.
        StandInBackend.createUser(Md5Util.md5(name), "password1", phone, TagUtil.userNameToTags(name));
        prefs().edit().putString("huayu-user", Md5Util.md5(name)).putString("huayu-password", "password1")
                .putString("huayu-tag-username", name).putString("huayu-phonenumber", phone).commit();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("HuayuMessagePreference", Context.MODE_PRIVATE);
    }

    private File png(String name, int width, int height) throws Exception {
        // Files go in the app's files folder, and their plain paths are what the tests compare.
        File file = new File(app.getFilesDir(), name);
        png(new FileOutputStream(file), width, height);
        return file;
    }

    private static void png(OutputStream out, int width, int height) throws Exception {
        // The try-with-resources closes the stream that was passed in, including ones from
        // openOutputStream.
        try (OutputStream closed = out) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, closed);
        }
    }

    private static void idle() {
        // Runs the main looper's queued work, such as tab changes and dialog results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The gallery screen from its intent, the pick answered with the image; returns what it started.
    private Intent pick(Intent galleryIntent, File photo) {
        // Registers the image so the picked URI resolves to the file; the gallery screen starts
        // ACTION_PICK, and an OK result carrying that URI sends the composer its path.
        Uri image = MediaProvider.addImage(app.getContentResolver(), photo.getPath());
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, galleryIntent).setup().get();
        Intent pickIntent = started(null);
        assertEquals(Intent.ACTION_PICK, pickIntent.getAction());
        shadowOf(gallery).receiveResult(pickIntent, Activity.RESULT_OK, new Intent().setData(image));
        return started(InboxImageMsgContactActivity.class);
    }

    private InboxImageMsgContactActivity composer(File photo) {
        Intent galleryIntent = new Intent(app, GalleryActivity.class);
        // Builds a composer that already has the photo, through the same gallery pick a user would
        // make.
        return Robolectric.buildActivity(InboxImageMsgContactActivity.class, pick(galleryIntent, photo)).setup().get();
    }

    private static void tab(Activity composer, int position) {
        ActionBar.Tab tab = composer.getActionBar().getTabAt(position);
        ((View) tab.getCustomView().getParent()).performClick();
        idle();
    }

    // A tap on the bar where the given progress lies.
    private static void slide(SeekBar seekBar, int progress) {
        // Maps the progress linearly onto the track between the paddings. For example, a track 300
        // wide with no padding and a max of 150 puts progress 95 at x = 190.
        float x = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) * progress / (float) seekBar.getMax();
        long now = SystemClock.uptimeMillis();
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, seekBar.getHeight() / 2f, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, seekBar.getHeight() / 2f, 0));
        // Fails if the touch landed on another value, for example through rounding.
        assertEquals(progress, seekBar.getProgress());
    }

    // The next activity started, checked to be of the given class (when one is given).
    private static Intent started(Class<?> screen) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // With null, any started activity is accepted, such as the SMS intent.
        if (screen != null) {
            assertEquals(screen.getName(), intent.getComponent().getClassName());
        }
        return intent;
    }

    // The image tab shows a picture of that size (0 x 0: none).
    private static void assertShown(Activity composer, int width, int height) {
        Bitmap shown = ((BitmapDrawable) ((ImageView) composer.findViewById(R.id.photo_selected)).getDrawable()).getBitmap();
        // Both sides are compared as "WxH" text, with no bitmap counted as 0x0.
        assertEquals(width + "x" + height, shown == null ? "0x0" : shown.getWidth() + "x" + shown.getHeight());
    }

    private static Hashtable<Object, Object> gameEvent(Activity game) {
        List<Hashtable<Object, Object>> events = ((CoronaView) game.findViewById(R.id.view_outer)).getSentEvents();
        // A screen sends exactly one event when it opens.
        assertEquals(1, events.size());
        return events.get(0);
    }

    // The in/out box's send icon tapped: the list of the popup shown over it.
    private static ListView sendIconPopup() {
        InOutBoxActivity activity = Robolectric.buildActivity(InOutBoxActivity.class).setup().get();
        ListView outbox = (ListView) activity.findViewById(android.R.id.list);
        // Outbox row 0 is the send icon, and tapping it opens a popup.
        outbox.performItemClick(outbox.getChildAt(0), 0, 0);
        idle();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        // The popup is a separate window, so it is the last view the window manager holds and not
        // the activity's decor view.
        View popup = windows.get(windows.size() - 1);
        assertTrue(popup != activity.getWindow().getDecorView());
        return (ListView) find(popup, v -> v instanceof ListView);
    }

    // The first view under root showing the text.
    private static View find(View root, String text) {
        return find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /**
     * A depth-first search that checks each view before its children and returns the first match,
     * or null.
     */
    private static View find(View root, Predicate<View> wanted) {
        if (wanted.test(root)) {
            return root;
        }
        // Only ViewGroups have children; for any other view the loop does not run.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), wanted);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
