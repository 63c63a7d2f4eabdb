/*
 * Robolectric tests of the receiving side: the in/out box lists, opening a received message into
 * its game screen, the completed-game screen, deleting a failed message and the ad screen that
 * follows a lost game. setUp signs the receiver in through shared preferences and opens the local
 * database. Helpers then create senders' accounts, upload their photos and add MessageMetadata
 * objects on StandInBackend together with the receiver's matching rows, so each test builds its
 * box only after those rows exist. A tap on a row is followed by finding the started intent,
 * building that screen from it and reading the first event its CoronaView was sent; reply feeds
 * the engine's answer back.
 */
package com.selnelia.huayumessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.view.View;
import android.widget.TextView;

import com.ansca.corona.CoronaView;
import com.quickblox.auth.QBAuth;
import com.quickblox.content.QBContent;
import com.quickblox.customobjects.QBCustomObjects;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.server.StandInBackend;
import com.quickblox.users.model.QBUser;
import com.selnelia.huayumessenger.activity.InOutBoxActivity;
import com.selnelia.huayumessenger.dbhandler.DatabaseHandler;
import com.selnelia.huayumessenger.domain.HuayuMessageMetaData;
import com.selnelia.huayumessenger.domain.InboxItem;
import com.selnelia.huayumessenger.domain.MessageStatus;
import com.selnelia.huayumessenger.domain.OutboxItem;
import com.selnelia.huayumessenger.fragments.InboxFragment;
import com.selnelia.huayumessenger.util.DateTimeUtil;
import com.selnelia.huayumessenger.util.Md5Util;
import com.selnelia.huayumessenger.util.TagUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * The in/out box, playing a received message, the completed-game screen, deleting a failed
 * message and the ad screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BoxAndGameJobsTest {

    /**
     * The message text the try-me games carry; the recreation test checks that it survives a
     * screen being rebuilt.
     */
    private static final String CONGRATULATIONS = InboxFragment.CONGRATULATIONS_YOU_JUST_COMPLETED_THE_EASIEST_VERSION;

    private final Context app = RuntimeEnvironment.getApplication();
    private DatabaseHandler db;
    /**
     * The public Pictures folder, where downloaded and taken photos are kept; some tests check it
     * is absent, delete it or block it with a plain file.
     */
    private File pictures;
    /**
     * The bytes of the most recent upload, compared later with the downloaded file; each call to
     * upload overwrites them, so only the last upload can be checked.
     */
    private byte[] uploaded;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        db = new DatabaseHandler(app);
        pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "HuayuMessengerApp");
        // The receiver's account must exist before its credentials are stored, because opening a
        // message signs in with them.
        account("Bob");
        // The login is the MD5 of the name and the password matches the one account() gives, so a
        // sign-in succeeds until a test overwrites the password.
        app.getSharedPreferences("HuayuMessagePreference", Context.MODE_PRIVATE).edit()
                .putString("huayu-user", Md5Util.md5("Bob")).putString("huayu-password", "Bob-password")
                .putString("huayu-tag-username", "Bob").commit();
    }

    @Test
    public void inOutBoxListsTryMeGamesAndMessagesByStatus() throws Exception {
        InOutBoxActivity box = Robolectric.buildActivity(InOutBoxActivity.class).setup().get();
        // With no received rows, the inbox holds only the three try-me games, with puzzle ids 11,
        // 9 and 5.
        assertEquals(Arrays.asList(11, 9, 5), puzzles(inbox(box)));
        // The try-me icon has the question mark's width but not its pixels: it is the question
        // mark with a label drawn on it.
        Bitmap questionMark = ((BitmapDrawable) icon(R.drawable.questionmark)).getBitmap();
        Bitmap tryMe = ((BitmapDrawable) item(inbox(box), 0).icon).getBitmap();
        assertEquals(questionMark.getWidth(), tryMe.getWidth());
        assertFalse("Try Me label", tryMe.sameAs(questionMark));
        // With no sent messages, the outbox still has one row: the send icon.
        assertEquals(1, outbox(box).getListAdapter().getCount());
        assertIcon(R.drawable.send, ((OutboxItem) outbox(box).getListAdapter().getItem(0)).getSentImageAndIcon());
        assertEquals("Tap the icon above to send a new message", ((TextView) box.findViewById(R.id.inbox_outbox_button_message_id)).getText().toString());
        // The floating button starts an ACTION_VIEW intent for a video link and opens no screen of
        // the app.
        box.findViewById(R.id.huayufloatingactionbutton).performClick();
        Intent video = shadowOf(box).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://www.youtube.com/watch?v=VFj5KfDaTWQ", video.getDataString());

        // Three received messages: one pending, one failed and one that is marked solved below
        // with its photo on the phone; then two sent ones.
        received("Alice", upload("Alice", Color.BLUE), 7, MessageStatus.ImageUploaded);
        received("Carol", upload("Carol", Color.BLUE), 9, MessageStatus.SolveFailed);
        String solvedUid = upload("Dave", Color.RED);
        int solved = received("Dave", solvedUid, 11, MessageStatus.ImageUploaded);
        File photo = photo(solvedUid, Color.RED);
        db.updateReceivedMessageByStatusAndImage(solved, MessageStatus.SolveSucceeded, true, photo.getAbsolutePath());
        sent(photo, MessageStatus.PushMessageSent);
        sent(photo(null, Color.GREEN), MessageStatus.SolveSucceededMetadataSent);

        box = Robolectric.buildActivity(InOutBoxActivity.class).setup().get();
        ListFragment inbox = inbox(box);
        // Received rows come first, newest first (11, 9, 7), above the try-me games (11, 9, 5).
        assertEquals(Arrays.asList(11, 9, 7, 11, 9, 5), puzzles(inbox));
        // A solved message shows its own photo, so the centre pixel is the red the photo was
        // filled with.
        assertEquals(Color.RED, center(((RoundedBitmapDrawable) item(inbox, 0).icon).getBitmap()));
        assertIcon(R.drawable.greycrossneat, item(inbox, 1).icon);
        assertIcon(R.drawable.questionmark, item(inbox, 2).icon);
        assertEquals("Alice", item(inbox, 2).getFromUser());
        ListAdapter outbox = outbox(box).getListAdapter();
        assertEquals(3, outbox.getCount());
        assertIcon(R.drawable.send, ((OutboxItem) outbox.getItem(0)).getSentImageAndIcon());
        // Robolectric's MediaStore gives a blank picture for the photo: only the thumbnail's size shows
        assertEquals(180, ((RoundedBitmapDrawable) ((OutboxItem) outbox.getItem(1)).getSentImageAndIcon()).getBitmap().getWidth());
        // The other sent row layers the question mark over the thumbnail, while the row above
        // shows the thumbnail alone.
        LayerDrawable pending = (LayerDrawable) ((OutboxItem) outbox.getItem(2)).getSentImageAndIcon();
        assertEquals(180, ((RoundedBitmapDrawable) pending.getDrawable(0)).getBitmap().getWidth());
        assertIcon(R.drawable.questionmark, pending.getDrawable(1));
        // The hint text is cleared once the outbox has sent messages.
        assertEquals("", ((TextView) box.findViewById(R.id.inbox_outbox_button_message_id)).getText().toString());

        // the solved message's photo removed from the phone: the boxes still open with every message
        assertTrue(photo.delete());
        // A missing photo file must not stop the box from loading: both lists keep every row.
        box = Robolectric.buildActivity(InOutBoxActivity.class).setup().get();
        assertEquals(Arrays.asList(11, 9, 7, 11, 9, 5), puzzles(inbox(box)));
        assertEquals(3, outbox(box).getListAdapter().getCount());
    }

    @Test
    public void playingAReceivedMessageDownloadsItsPhotoAndCompletes() throws Exception {
        InOutBoxActivity box = Robolectric.buildActivity(InOutBoxActivity.class).setup().get();
        String uid = upload("Alice", Color.BLUE);
        int id = received("Alice", uid, 7, MessageStatus.ImageUploaded);
        // The folder does not exist yet, so the tap below has to fetch the photo from the backend
        // before the game starts.
        assertFalse(pictures.exists());
        box = Robolectric.buildActivity(InOutBoxActivity.class).setup().get();
        tap(inbox(box), 0);
        MainActivity game = game(MainActivity.class);

        // The photo is saved under its backend uid and is byte for byte the uploaded file.
        File photo = new File(pictures, uid + ".png");
        assertTrue(photo.exists());
        assertTrue(Arrays.equals(uploaded, Files.readAllBytes(photo.toPath())));
        Hashtable<Object, Object> event = event(game);
        // Puzzle 7 opens the brick game with a 5 x 5 grid of 65-wide bricks. These values are
        // strings, while timeLimit is the integer 120 that message() stored.
        assertEquals("5", event.get("numberOfBricksInRow"));
        assertEquals("5", event.get("numberOfBricksInColumn"));
        assertEquals("65", event.get("brickWidth"));
        assertEquals(120, event.get("timeLimit"));
        assertEquals("Guess where I am", event.get("messageText"));
        assertEquals("From:Alice", event.get("messageFrom"));
        assertEquals(photo.getAbsolutePath(), event.get("imageAbsolutePath"));
        assertEquals("Get Ready...", event.get("gameText"));

        // Back is ignored while the game runs, and works again once the engine reports a result.
        game.onBackPressed();
        assertFalse(game.isFinishing());
        // "Game Completed" marks the row SolveSucceeded and stores the local photo path as its
        // image URL.
        reply(engine(game), "Game Completed");
        HuayuMessageMetaData row = db.getMessagesById(id);
        assertEquals(MessageStatus.SolveSucceeded, row.getMessageStatus());
        assertEquals(photo.getAbsolutePath(), row.getImageUrl());
        game.onBackPressed();
        assertTrue(game.isFinishing());
    }

    @Test
    public void failedGameRemovesThePhotoAndTheAdScreenGoesOnToTheBox() throws Exception {
        InOutBoxActivity box = Robolectric.buildActivity(InOutBoxActivity.class).setup().get();
        String uid = upload("Alice", Color.BLUE);
        // Puzzle 10 opens the pairs game with a 6 x 6 grid.
        int id = received("Alice", uid, 10, MessageStatus.ImageUploaded);
        box = Robolectric.buildActivity(InOutBoxActivity.class).setup().get();
        tap(inbox(box), 0);
        PairsActivity game = game(PairsActivity.class);
        Hashtable<Object, Object> event = event(game);
        assertEquals(6, event.get("numberOfRows"));
        assertEquals(6, event.get("numberOfCols"));
        assertEquals(new File(pictures, uid + ".png").getAbsolutePath(), event.get("imageAbsolutePath"));

        // A lost game marks the row SolveFailed, deletes the downloaded photo and opens the ad
        // screen.
        reply(engine(game), "Game Failed");
        assertEquals(MessageStatus.SolveFailed, db.getMessagesById(id).getMessageStatus());
        assertFalse(new File(pictures, uid + ".png").exists());
        InterstitialAdsActivity ads = game(InterstitialAdsActivity.class);
        // The ad screen starts the box later rather than at once, so the test idles until it has
        // started something.
        Host.idleUntil(() -> shadowOf(ads).peekNextStartedActivity() != null);
        assertEquals(InOutBoxActivity.class.getName(), shadowOf(ads).getNextStartedActivity().getComponent().getClassName());
        assertTrue("the ad screen leaves the back stack", ads.isFinishing());
    }

    @Test
    public void openingAMessageThatCannotBeFetchedOrSavedTellsTheUser() throws Exception {
        Robolectric.buildActivity(InOutBoxActivity.class).setup();
        String uid = upload("Alice", Color.BLUE);
        received("Alice", uid, 9, MessageStatus.ImageUploaded);
        // A wrong stored password makes the fetch fail, which gives the error dialog below.
        app.getSharedPreferences("HuayuMessagePreference", Context.MODE_PRIVATE).edit().putString("huayu-password", "wrong").commit();
        InOutBoxActivity box = Robolectric.buildActivity(InOutBoxActivity.class).setup().get();
        tap(inbox(box), 0);
        Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("The message could not be opened. Please try again", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The progress bar shown for the fetch is hidden again after the failure.
        assertEquals(View.GONE, box.findViewById(R.id.inbox_progress_bar).getVisibility());

        // the photo can't be saved: its folder's name is taken by a file
        ShadowAlertDialog.reset();
        app.getSharedPreferences("HuayuMessagePreference", Context.MODE_PRIVATE).edit().putString("huayu-password", "Bob-password").commit();
        // The parent folder is made first so that createNewFile can put a plain file where the
        // photo folder should be; the photo then cannot be saved.
        pictures.getParentFile().mkdirs();
        assertTrue(pictures.createNewFile());
        tap(inbox(box), 0);
        Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("The message could not be opened. Please try again", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After a failed save, no game screen is started.
        assertNull(shadowOf(box).getNextStartedActivity());

        // the user leaves the box before the photo arrives
        assertTrue(pictures.delete());
        ActivityController<InOutBoxActivity> left = Robolectric.buildActivity(InOutBoxActivity.class).setup();
        tap(inbox(left.get()), 0);
        // The box is destroyed before the fetch ends. The photo is still saved, but no game is
        // started for a screen that is gone.
        left.pause().stop().destroy();
        Host.idleUntil(() -> new File(pictures, uid + ".png").exists());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void gameScreensKeepTheirMessageWhenRecreated() throws Exception {
        // After the reset, the inbox holds only the try-me games, so positions 0 to 2 open the
        // stitch-up, pairs and brick screens in that order.
        StandInBackend.reset();
        InOutBoxActivity box = Robolectric.buildActivity(InOutBoxActivity.class).setup().get();
        List<Class<? extends FragmentActivity>> games = Arrays.asList(StitchUpActivity.class, PairsActivity.class, MainActivity.class);
        for (int position = 0; position < games.size(); position++) {
            tap(inbox(box), position);
            Class<? extends FragmentActivity> type = games.get(position);
            // recreate() rebuilds the screen, so the event read below comes from the new instance
            // and shows the message survived recreation.
            FragmentActivity game = Robolectric.buildActivity(type, nextActivity(type)).setup().recreate().get();
            assertEquals(CONGRATULATIONS, event(game).get("messageText"));
            assertEquals(true, event(game).get("isATryMeGame"));
            // Only the pairs game is completed, so position 1 later opens the completed-game
            // screen for puzzle 9.
            if (position == 1) {
                reply(engine(game), "Game Completed");
            }
        }
        tap(inbox(Robolectric.buildActivity(InOutBoxActivity.class).setup().get()), 1);
        CompletedGameActivity completed = Robolectric.buildActivity(CompletedGameActivity.class, nextActivity(CompletedGameActivity.class)).setup().recreate().get();
        assertEquals(CONGRATULATIONS, event(completed).get("messageText"));
        assertEquals(9, event(completed).get("puzzleId"));
    }

    @Test
    public void puzzleIdsPickTheirGameAndUnknownIdsOpenNothing() throws Exception {
        Robolectric.buildActivity(InOutBoxActivity.class).setup();
        // The inbox lists the newest first, so position 0 is puzzle 14 and position 6 is puzzle 4;
        // the ids 4 and 14 lie just outside the playable ones.
        for (int puzzle : new int[] {4, 5, 8, 9, 11, 13, 14}) {
            received("Alice", upload("Alice", Color.BLUE), puzzle, MessageStatus.ImageUploaded);
        }
        InOutBoxActivity box = Robolectric.buildActivity(InOutBoxActivity.class).setup().get();
        ListFragment inbox = inbox(box);
        tap(inbox, 0);
        tap(inbox, 6);
        Host.idleUntil(() -> true);
        // Neither unknown id starts a screen.
        assertNull(shadowOf(box).getNextStartedActivity());

        // Puzzle 5 opens the brick game with 3 bricks of width 110, and puzzle 8 opens it with 6
        // bricks of width 55.
        tap(inbox, 5);
        Hashtable<Object, Object> event = event(game(MainActivity.class));
        assertEquals(Arrays.asList("3", "110"), Arrays.asList(event.get("numberOfBricksInRow"), event.get("brickWidth")));
        tap(inbox, 4);
        event = event(game(MainActivity.class));
        assertEquals(Arrays.asList("6", "55"), Arrays.asList(event.get("numberOfBricksInRow"), event.get("brickWidth")));
        // Puzzle 9 opens the pairs game with a 4 x 4 grid.
        tap(inbox, 3);
        event = event(game(PairsActivity.class));
        assertEquals(Arrays.asList(4, 4, "pairsEvent"), Arrays.asList(event.get("numberOfRows"), event.get("numberOfCols"), event.get("name")));
        // Puzzles 11 and 13 open stitch-up. The higher id gives a faster column movement range
        // (300 to 1400 instead of 500 to 1800) and adds 10 columns instead of 6.
        tap(inbox, 2);
        event = event(game(StitchUpActivity.class));
        assertEquals(Arrays.asList(500, 1800, 6), Arrays.asList(event.get("minimumColumnMovementTime"), event.get("maximumColumnMovementTime"), event.get("columnsToAdd")));
        tap(inbox, 1);
        event = event(game(StitchUpActivity.class));
        assertEquals(Arrays.asList(300, 1400, 10), Arrays.asList(event.get("minimumColumnMovementTime"), event.get("maximumColumnMovementTime"), event.get("columnsToAdd")));
    }

    @Test
    public void tryMeGamesOpenWithoutDownloadWithTheirInstructions() throws Exception {
        StandInBackend.reset();
        InOutBoxActivity box = Robolectric.buildActivity(InOutBoxActivity.class).setup().get();
        tap(inbox(box), 0);
        StitchUpActivity stitchUp = game(StitchUpActivity.class);
        Hashtable<Object, Object> event = event(stitchUp);
        assertEquals(InboxFragment.BALL_THROUGH_THE_GATES, event.get("gameText"));
        assertEquals(true, event.get("isATryMeGame"));
        // Try-me games carry no image path, because nothing is downloaded for them.
        assertNull(event.get("imageAbsolutePath"));
        tap(inbox(box), 1);
        PairsActivity pairs = game(PairsActivity.class);
        assertEquals(InboxFragment.MATCH_PAIRS, event(pairs).get("gameText"));
        reply(engine(pairs), "Game Completed");
        tap(inbox(box), 2);
        MainActivity breakout = game(MainActivity.class);
        assertEquals(InboxFragment.DESTROY_THE_BLOCKS, event(breakout).get("gameText"));
        reply(engine(breakout), "Game Failed");
        // A lost try-me game goes straight back to the box.
        assertEquals(InOutBoxActivity.class.getName(), shadowOf(breakout).getNextStartedActivity().getComponent().getClassName());

        box = Robolectric.buildActivity(InOutBoxActivity.class).setup().get();
        Bitmap example = ((BitmapDrawable) icon(R.drawable.example_message_image_2)).getBitmap();
        // The completed try-me pairs game now shows its example picture, and the lost brick game
        // shows the grey cross.
        assertTrue(((RoundedBitmapDrawable) item(inbox(box), 1).icon).getBitmap().sameAs(example));
        assertIcon(R.drawable.greycrossneat, item(inbox(box), 2).icon);
        tap(inbox(box), 1);
        // A completed try-me row opens the completed-game screen instead of the game.
        CompletedGameActivity completed = game(CompletedGameActivity.class);
        assertEquals(9, event(completed).get("puzzleId"));
    }

    @Test
    public void completedGameDeletesTheMessageFromBackendAndBox() throws Exception {
        Robolectric.buildActivity(InOutBoxActivity.class).setup();
        String uid = upload("Alice", Color.BLUE);
        // A second message with its own upload and the same puzzle. It must stay on the backend
        // when the other one is deleted.
        received("Alice", upload("Alice", Color.BLUE), 9, MessageStatus.ImageUploaded);
        int id = received("Alice", uid, 9, MessageStatus.ImageUploaded);
        File photo = photo(uid, Color.BLUE);
        db.updateReceivedMessageByStatusAndImage(id, MessageStatus.SolveSucceeded, true, photo.getAbsolutePath());
        InOutBoxActivity box = Robolectric.buildActivity(InOutBoxActivity.class).setup().get();
        // Position 0 is the newer message, the one marked solved above.
        tap(inbox(box), 0);

        CompletedGameActivity completed = game(CompletedGameActivity.class);
        Hashtable<Object, Object> event = event(completed);
        assertEquals("Guess where I am", event.get("messageText"));
        assertEquals("From:Alice", event.get("messageFrom"));
        assertEquals(photo.getAbsolutePath(), event.get("imageAbsolutePath"));
        assertEquals("inbox", event.get("inboxOrOutbox"));
        // "Delete Message" removes only this message's backend object, as the blobUID check shows,
        // and its local row, then returns to the box.
        reply(engine(completed), "Delete Message");
        List<QBCustomObject> left = StandInBackend.objects("MessageMetadata");
        assertEquals(1, left.size());
        assertFalse(uid.equals(left.get(0).getFields().get("blobUID")));
        // getMessagesById returns a row with id 0 when the id no longer exists.
        assertEquals(0, db.getMessagesById(id).getId());
        assertEquals(InOutBoxActivity.class.getName(), shadowOf(completed).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void outboxMessageOpensTheCompletedGameWithItsPhotoPath() throws Exception {
        File photo = photo(null, Color.GREEN);
        sent(photo, MessageStatus.SolveSucceededMetadataSent);
        InOutBoxActivity box = Robolectric.buildActivity(InOutBoxActivity.class).setup().get();
        // Position 1 because position 0 of the outbox is the send icon.
        tap(outbox(box), 1);
        CompletedGameActivity completed = game(CompletedGameActivity.class);
        Hashtable<Object, Object> event = event(completed);
        assertEquals(photo.getAbsolutePath(), event.get("imageAbsolutePath"));
        assertEquals("From:Bob", event.get("messageFrom"));
        // An outbox message names the signed-in user as sender and leaves inboxOrOutbox unset.
        assertFalse(event.containsKey("inboxOrOutbox"));
    }

    @Test
    public void failedInboxMessageIsDeletedOnlyAfterYes() throws Exception {
        Robolectric.buildActivity(InOutBoxActivity.class).setup();
        String uid = upload("Alice", Color.BLUE);
        // A SolveFailed message opens the delete dialog instead of a game.
        int id = received("Alice", uid, 12, MessageStatus.SolveFailed);
        InOutBoxActivity box = Robolectric.buildActivity(InOutBoxActivity.class).setup().get();
        tap(inbox(box), 0);
        Host.idleUntil(() -> box.getFragmentManager().findFragmentByTag("deleteInboxMessagesFragment") != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) box.getFragmentManager().findFragmentByTag("deleteInboxMessagesFragment")).getDialog();
        // No closes the dialog and changes nothing: the backend object, the row's status and the
        // absence of a started screen are all checked.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idleUntil(() -> box.getFragmentManager().findFragmentByTag("deleteInboxMessagesFragment") == null);
        assertEquals(1, StandInBackend.objects("MessageMetadata").size());
        assertEquals(MessageStatus.SolveFailed, db.getMessagesById(id).getMessageStatus());
        assertNull(shadowOf(box).getNextStartedActivity());

        tap(inbox(box), 0);
        Host.idleUntil(() -> box.getFragmentManager().findFragmentByTag("deleteInboxMessagesFragment") != null);
        dialog = (AlertDialog) ((DialogFragment) box.getFragmentManager().findFragmentByTag("deleteInboxMessagesFragment")).getDialog();
        // The photo is created before Yes, to check that the delete removes it.
        File photo = photo(uid, Color.BLUE);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> StandInBackend.objects("MessageMetadata").isEmpty());
        assertFalse(photo.exists());
        assertEquals(0, db.getMessagesById(id).getId());
        assertEquals(InOutBoxActivity.class.getName(), shadowOf(box).getNextStartedActivity().getComponent().getClassName());
        // Yes deletes the backend object, the photo and the row, then restarts the box and
        // finishes this one.
        assertTrue(box.isFinishing());
    }

    // ---- the other side: senders' accounts, photos and messages as the sync stores them

    private static void account(String name) {
        // Creates the account only if it is missing, so it can be called once per message without
        // making duplicate users.
        if (StandInBackend.user(Md5Util.md5(name)) == null) {
            StandInBackend.createUser(Md5Util.md5(name), name + "-password", null, TagUtil.userNameToTags(name));
        }
    }

    /** The sender's photo on the backend; returns its uid. */
    private String upload(String sender, int color) throws Exception {
        account(sender);
        // A session as the sender, so the upload below belongs to the sender.
        QBAuth.createSession(new QBUser(Md5Util.md5(sender), sender + "-password"));
        File file = png(File.createTempFile("photo", ".png"), color);
        // Kept for the byte comparison after download.
        uploaded = Files.readAllBytes(file.toPath());
        return QBContent.uploadFileTask(file, true, "").getUid();
    }

    /** The sender's MessageMetadata object and the receiver's row for it; returns the row id. */
    private int received(String sender, String uid, int puzzle, MessageStatus status) throws Exception {
        // Signs in as the sender so the object is created by the sender.
        QBAuth.createSession(new QBUser(Md5Util.md5(sender), sender + "-password"));
        QBCustomObject object = new QBCustomObject("MessageMetadata");
        object.put("fromUsername", sender);
        object.put("toUsername", "Bob");
        // The backend object always has ImageUploaded. Only the receiver's local row takes the
        // status the test asks for.
        object.put("status", MessageStatus.ImageUploaded.ordinal());
        object.put("puzzleId", puzzle);
        object.put("blobUID", uid);
        QBCustomObjects.createObjects(Arrays.asList(object));
        HuayuMessageMetaData row = message(sender, "Bob", status);
        row.setPuzzleId(puzzle);
        row.setImageQuickBloxId(uid);
        row.setMessageReceived(true);
        db.addHuayuMessage(row);
        // Relies on getAllReceivedMessages listing the new row last.
        List<HuayuMessageMetaData> rows = db.getAllReceivedMessages();
        return rows.get(rows.size() - 1).getId();
    }

    private void sent(File photo, MessageStatus status) {
        HuayuMessageMetaData row = message("Bob", "Alice", status);
        row.setPuzzleId(9);
        row.setImageUrl("file://" + photo.getAbsolutePath());
        row.setMessageSend(true);
        db.addHuayuMessage(row);
    }

    private static HuayuMessageMetaData message(String from, String to, MessageStatus status) {
        HuayuMessageMetaData row = new HuayuMessageMetaData();
        row.setFromUser(from);
        row.setToUser(to);
        row.setMessageStatus(status);
        row.setSecondsAllowed(120);
        row.setMessageText("Guess where I am");
        row.setToUserId(0);
        row.setTimeCreated(DateTimeUtil.getDateTime());
        row.setTimeOfLastStatusUpdate(DateTimeUtil.getDateTime());
        return row;
    }

    /** A photo on the phone: the downloaded one under its uid, or else one the user took. */
    private File photo(String uid, int color) throws Exception {
        // Creates the folder first, because png() writes straight to the file.
        pictures.mkdirs();
        // With no uid, the file is named "taken"; with a uid, it is named after the photo it would
        // have been downloaded as.
        return png(new File(pictures, (uid == null ? "taken" : uid) + ".png"), color);
    }

    private static File png(File file, int color) throws Exception {
        // A 40 x 40 bitmap of one colour, so any pixel, such as the centre one, shows which photo
        // is drawn.
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    // ---- the screens

    private static ListFragment inbox(InOutBoxActivity box) {
        // The inbox and outbox lists are both ListFragments in the box's layout.
        return (ListFragment) box.getFragmentManager().findFragmentById(R.id.inbox_fragment);
    }

    private static ListFragment outbox(InOutBoxActivity box) {
        return (ListFragment) box.getFragmentManager().findFragmentById(R.id.outbox_fragment);
    }

    private static InboxItem item(ListFragment inbox, int position) {
        return (InboxItem) inbox.getListAdapter().getItem(position);
    }

    /**
     * Reads every row's puzzle id in list order, to check both the order of the rows and which
     * rows there are.
     */
    private static List<Integer> puzzles(ListFragment inbox) {
        Integer[] ids = new Integer[inbox.getListAdapter().getCount()];
        for (int i = 0; i < ids.length; i++) ids[i] = item(inbox, i).getPuzzleId();
        return Arrays.asList(ids);
    }

    private static void tap(ListFragment list, int position) {
        ListView view = list.getListView();
        // Builds the row's view from the adapter, because the list may not have laid it out yet.
        // The position is passed as the row id too.
        view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
    }

    /**
     * The one-element array lets the lambda keep the intent. Because of the short-circuit, once
     * one is found, getNextStartedActivity, which takes intents off the queue, is not called
     * again.
     */
    private Intent nextActivity(Class<?> expected) {
        Intent[] next = new Intent[1];
        Host.idleUntil(() -> next[0] != null || (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    private <T extends Activity> T game(Class<T> type) {
        // Builds the game screen from the intent the tap started, as the system would.
        return Robolectric.buildActivity(type, nextActivity(type)).setup().get();
    }

    /** The event the screen sent to the engine when it opened. */
    private static Hashtable<Object, Object> event(FragmentActivity game) {
        // Index 0 is the event the screen sent to the engine when it opened; later events come
        // from play.
        return engine(game).getSentEvents().get(0);
    }

    private static CoronaView engine(FragmentActivity game) {
        // The CoronaView sits inside the fragment placed in R.id.container.
        return (CoronaView) game.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.view_outer);
    }

    private static void reply(CoronaView engine, String message) {
        Hashtable<Object, Object> event = new Hashtable<>();
        event.put("message", message);
        // Delivers the message as if the game had sent it to the screen.
        engine.dispatchEventFromGame(event);
    }

    private Drawable icon(int id) {
        return app.getResources().getDrawable(id);
    }

    private void assertIcon(int id, Drawable drawable) {
        // Drawables loaded from one resource share a ConstantState, so identity shows that the
        // icon came from that resource.
        assertTrue(drawable.getConstantState() == icon(id).getConstantState());
    }

    private static int center(Bitmap bitmap) {
        // The middle pixel, for example (20, 20) in a 40 x 40 bitmap, away from the rounded
        // corners.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }
}
