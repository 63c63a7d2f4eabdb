/*
 * Shows the user's received messages as a list and sends a tap on a row to the matching screen.
 * Each resume reloads the received records from the local database and turns each one into an
 * InboxItem. Before that, it adds three example games, but only the first time. Each row's
 * thumbnail follows the record's status: a grey cross when failed, the solved image when
 * succeeded, and a question mark otherwise. The list is reversed before it is bound, and taps
 * index that same reversed list. Tapping an unsolved real challenge signs in to QuickBlox,
 * downloads and caches its image, then starts the game activity chosen by puzzle id; examples
 * start at once.
 */
package com.selnelia.huayumessenger.fragments;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.flurry.android.FlurryAgent;
import com.quickblox.auth.QBAuth;
import com.quickblox.auth.model.QBSession;
import com.quickblox.content.QBContent;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.QBSettings;
import com.quickblox.core.io.IOUtils;
import com.quickblox.users.model.QBUser;
import com.selnelia.huayumessenger.CompletedGameActivity;
import com.selnelia.huayumessenger.MainActivity;
import com.selnelia.huayumessenger.PairsActivity;
import com.selnelia.huayumessenger.R;
import com.selnelia.huayumessenger.StitchUpActivity;
import com.selnelia.huayumessenger.adapter.InboxListViewAdapter;
import com.selnelia.huayumessenger.dbhandler.DatabaseHandler;
import com.selnelia.huayumessenger.domain.HuayuMessageMetaData;
import com.selnelia.huayumessenger.domain.InboxItem;
import com.selnelia.huayumessenger.domain.MessageStatus;
import com.selnelia.huayumessenger.util.DateTimeUtil;
import com.selnelia.huayumessenger.util.HexUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.selnelia.huayumessenger.definitions.Consts.APP_ID;

/**
 * Fragment that shows the list of received messages (the inbox)
 */
public class InboxFragment extends ListFragment {

    private static final String TAG = InboxFragment.class.getSimpleName();

    /**
     * Keys for the extras put on game and dialog intents; receiving screens must read them under
     * these exact strings.
     */
    private static final String ID = "ID";

    private static final String PUZZLE_ID = "puzzleId";

    private static final String MESSAGE_TEXT = "messageText";

    private static final String FROM_USER = "fromUser";

    /**
     * The value stored under this key is the enum ordinal, not its name.
     */
    public static final String MESSAGE_STATUS = "messageStatus";

    private static final String SECONDS_ALLOWED = "secondsAllowed";

    /**
     * Intro texts for example games, one per puzzle group: this one for ids 9–10, the next for
     * 11–13, the one after for 5–8.
     */
    public static final String MATCH_PAIRS = "Match pairs before time runs out to reveal the image";

    public static final String BALL_THROUGH_THE_GATES = "Get the ball through the gates before time runs out to reveal the image";

    public static final String DESTROY_THE_BLOCKS = "Destroy the blocks before time runs out to reveal the image";

    /**
     * Intro text that real challenges get instead of a group-specific one.
     */
    public static final String GET_READY = "Get Ready...";

    /**
     * Message text of every seeded example game, shown once it is solved.
     */
    public static final String CONGRATULATIONS_YOU_JUST_COMPLETED_THE_EASIEST_VERSION = "Congratulations! You just completed the easiest version of this game. Now send your friends a harder challenge!";

    /**
     * Only one of these two keys is set per launch, so a game screen can tell an example from a
     * real challenge by which key is present.
     */
    public static final String TRY_ME_GAME = "tryMeGame";

    public static final String NOT_TRY_ME_GAME = "notTryMeGame";

    public static final String IS_A_TRY_ME_GAME = "isATryMeGame";

    public static final String INBOX_OR_OUTBOX = "inboxOrOutbox";

    /**
     * The value put under INBOX_OR_OUTBOX by both bundle builders here.
     */
    public static final String INBOX = "inbox";

    public static final String IMAGE_QUICKBLOX_ID = "imageQuickbloxId";

    /**
     * Carries the cached file path from createBundle but the record's image URL from
     * createBundleForSuccessfulGame.
     */
    public static final String IMAGE_ABSOLUTE_PATH = "imageAbsolutePath";

    /**
     * Rebuilt on every resume in display order; onListItemClick indexes it by row position, so it
     * must stay in the same order as the adapter.
     */
    private List<InboxItem> inboxMessages;

    /**
     * Null until the first onResume, which replaces it each time.
     */
    DatabaseHandler databaseHandler = null;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Removes the separator line between rows.
        getListView().setDivider(null);
    }


    @Override
    public void onResume(){
        super.onResume();

        databaseHandler = new DatabaseHandler(getActivity().getBaseContext());
        // A fresh list each resume, so returning from a game shows updated statuses without
        // duplicating rows.
        inboxMessages = new ArrayList<>();

        Resources resources = getResources();

        // Only the presence of the TryMeGames key matters, not its value, to mark that the
        // examples were seeded.
        SharedPreferences tryMePreference = getActivity().getBaseContext().getSharedPreferences("TryMePreference", Context.MODE_PRIVATE);

        // Seed the three example games only once
        if (!tryMePreference.contains("TryMeGames"))
        {
            SharedPreferences.Editor editor = tryMePreference.edit();

            // Set before the inserts below; if an insert throws, the key already exists and
            // seeding is not retried on the next resume.
            editor.putString("TryMeGames", "tryMeValue");

            editor.apply();

            HuayuMessageMetaData huayuMessageMetaData = new HuayuMessageMetaData();

            // Puzzle id 5 is in the 5–8 group that onListItemClick sends to MainActivity; ids 9
            // and 11 below go to PairsActivity and StitchUpActivity.
            huayuMessageMetaData.setPuzzleId(5);
            huayuMessageMetaData.setSecondsAllowed(180);
            huayuMessageMetaData.setMessageText(CONGRATULATIONS_YOU_JUST_COMPLETED_THE_EASIEST_VERSION);
            huayuMessageMetaData.setFromUser("Huayu Team");
            huayuMessageMetaData.setToUser("Huayu Team");
            // ImageUploaded matches none of the solved or failed checks below, so a fresh example
            // shows as an unsolved row.
            huayuMessageMetaData.setMessageStatus(MessageStatus.ImageUploaded);
            huayuMessageMetaData.setToUserId(0);
            // The try-me flag makes a tap skip sign-in and download and start the game straight
            // from createBundle.
            huayuMessageMetaData.setTryMeGame(true);
            huayuMessageMetaData.setMessageReceived(true);
            huayuMessageMetaData.setTimeCreated(DateTimeUtil.getDateTime());
            huayuMessageMetaData.setTimeOfLastStatusUpdate(DateTimeUtil.getDateTime());

            databaseHandler.addHuayuMessage(huayuMessageMetaData);

            huayuMessageMetaData = new HuayuMessageMetaData();

            huayuMessageMetaData.setPuzzleId(9);
            huayuMessageMetaData.setSecondsAllowed(180);
            huayuMessageMetaData.setMessageText(CONGRATULATIONS_YOU_JUST_COMPLETED_THE_EASIEST_VERSION);
            huayuMessageMetaData.setFromUser("Huayu Team");
            huayuMessageMetaData.setToUser("Huayu Team");
            huayuMessageMetaData.setMessageStatus(MessageStatus.ImageUploaded);
            huayuMessageMetaData.setToUserId(0);
            huayuMessageMetaData.setTryMeGame(true);
            huayuMessageMetaData.setMessageReceived(true);
            huayuMessageMetaData.setTimeCreated(DateTimeUtil.getDateTime());
            huayuMessageMetaData.setTimeOfLastStatusUpdate(DateTimeUtil.getDateTime());

            databaseHandler.addHuayuMessage(huayuMessageMetaData);

            huayuMessageMetaData = new HuayuMessageMetaData();

            huayuMessageMetaData.setPuzzleId(11);
            huayuMessageMetaData.setSecondsAllowed(180);
            huayuMessageMetaData.setMessageText(CONGRATULATIONS_YOU_JUST_COMPLETED_THE_EASIEST_VERSION);
            huayuMessageMetaData.setFromUser("Huayu Team");
            huayuMessageMetaData.setToUser("Huayu Team");
            huayuMessageMetaData.setMessageStatus(MessageStatus.ImageUploaded);
            huayuMessageMetaData.setToUserId(0);
            huayuMessageMetaData.setTryMeGame(true);
            huayuMessageMetaData.setMessageReceived(true);
            huayuMessageMetaData.setTimeCreated(DateTimeUtil.getDateTime());
            huayuMessageMetaData.setTimeOfLastStatusUpdate(DateTimeUtil.getDateTime());

            databaseHandler.addHuayuMessage(huayuMessageMetaData);
        }

        // Each record becomes exactly one InboxItem; the branch is chosen by status first and then
        // by id.
        List<HuayuMessageMetaData> allHuayuMessageMetaData = databaseHandler.getAllReceivedMessages();

        for(HuayuMessageMetaData huayuMessageMetaDataItem: allHuayuMessageMetaData)
        {

            // Failed games, whether or not their metadata was sent, show a grey cross; tapping
            // them later only offers deletion.
            if (huayuMessageMetaDataItem.getMessageStatus() == MessageStatus.SolveFailed || huayuMessageMetaDataItem.getMessageStatus() == MessageStatus.SolveFailedMetadataSent) {
                Drawable drawable = resources.getDrawable(R.drawable.greycrossneat);

                InboxItem inboxItem = new InboxItem(drawable, huayuMessageMetaDataItem.getPuzzleId(),
                        huayuMessageMetaDataItem.getId(),
                        huayuMessageMetaDataItem.getSecondsAllowed(),
                        huayuMessageMetaDataItem.getMessageText(),
                        huayuMessageMetaDataItem.getFromUser(),
                        huayuMessageMetaDataItem.getMessageStatus(),
                        huayuMessageMetaDataItem.getTryMeGame(),
                        huayuMessageMetaDataItem.getImageQuickBloxId(),
                        huayuMessageMetaDataItem.getImageUrl()
                );

                inboxMessages.add(inboxItem);

            } else if (huayuMessageMetaDataItem.getMessageStatus() == MessageStatus.SolveSucceeded || huayuMessageMetaDataItem.getMessageStatus() == MessageStatus.SolveSucceededMetadataSent){

                // Solved examples are found by database id 1, 2 or 3 together with the try-me
                // flag, and show a bundled image instead of a downloaded one.
                if (huayuMessageMetaDataItem.getId() == 1 && huayuMessageMetaDataItem.getTryMeGame()) {

                    BitmapDrawable metaBitmapDrawableImage = (BitmapDrawable) resources.getDrawable(R.drawable.example_message_image_1);

                    Bitmap metaBitmapImage = metaBitmapDrawableImage.getBitmap();

                    RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(
                            getResources(), metaBitmapImage);

                    // The radius is 6% of the bitmap width, so a 500 px wide image gets 30 px
                    // corners.
                    float cornerRadius = 0.06f * metaBitmapImage.getWidth();

                    roundedBitmapDrawable.setCornerRadius(cornerRadius);

                    inboxMessages.add(createInboxItemForSuccessfulGame(huayuMessageMetaDataItem, roundedBitmapDrawable));

                } else if (huayuMessageMetaDataItem.getId() == 2 && huayuMessageMetaDataItem.getTryMeGame()){

                    BitmapDrawable metaBitmapDrawableImage = (BitmapDrawable) resources.getDrawable(R.drawable.example_message_image_2);

                    Bitmap metaBitmapImage = metaBitmapDrawableImage.getBitmap();

                    RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(
                            getResources(), metaBitmapImage);

                    float cornerRadius = 0.06f * metaBitmapImage.getWidth();

                    roundedBitmapDrawable.setCornerRadius(cornerRadius);

                    inboxMessages.add(createInboxItemForSuccessfulGame(huayuMessageMetaDataItem, roundedBitmapDrawable));

                } else if (huayuMessageMetaDataItem.getId() == 3 && huayuMessageMetaDataItem.getTryMeGame()){

                    BitmapDrawable metaBitmapDrawableImage = (BitmapDrawable) resources.getDrawable(R.drawable.example_message_image_3);

                    Bitmap metaBitmapImage = metaBitmapDrawableImage.getBitmap();

                    RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(
                            getResources(), metaBitmapImage);

                    float cornerRadius = 0.06f * metaBitmapImage.getWidth();

                    roundedBitmapDrawable.setCornerRadius(cornerRadius);

                    inboxMessages.add(createInboxItemForSuccessfulGame(huayuMessageMetaDataItem, roundedBitmapDrawable));

                } else {
                    // Real solved challenges use the cached download, scaled to a size that
                    // depends on screen width.
                    Bitmap metaBitmapImageCircle = constructHuayuRotatedBitmap(huayuMessageMetaDataItem);

                    RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(
                            getResources(), metaBitmapImageCircle);

                    float cornerRadius = 0.06f * metaBitmapImageCircle.getWidth();

                    roundedBitmapDrawable.setCornerRadius(cornerRadius);

                    inboxMessages.add(createInboxItemForSuccessfulGame(huayuMessageMetaDataItem, roundedBitmapDrawable));

                }

            } else if (huayuMessageMetaDataItem.getId() == 1 || huayuMessageMetaDataItem.getId() == 2 || huayuMessageMetaDataItem.getId() == 3) {

                // Unsolved example games get a "Try Me" label over the question mark
                BitmapDrawable metaBitmapDrawableImage = (BitmapDrawable) resources.getDrawable(R.drawable.questionmark);

                // This branch tests the id alone, not the try-me flag, so any unsolved record with
                // id 1, 2 or 3 gets the label.
                Bitmap metaBitmapImage = metaBitmapDrawableImage.getBitmap();

                // A Canvas can draw only on a mutable bitmap, so the resource bitmap is copied as
                // mutable ARGB_8888 first.
                Bitmap mutableImage = metaBitmapImage.copy(Bitmap.Config.ARGB_8888, true);

                Canvas canvas = new Canvas(mutableImage);

                canvas.drawBitmap(mutableImage, 0, 0, null);

                Paint paint = new Paint();

                // Same grey as the progress bar tint and the error dialog text.
                paint.setColor(Color.rgb(113,109,118));

                paint.setStyle(Paint.Style.FILL);

                // Size 70 is in bitmap pixels and is not scaled by screen density.
                paint.setTextSize(70);

                // With centre alignment, the x given to drawText is the middle of the label.
                paint.setTextAlign(Paint.Align.CENTER);

                drawText(canvas, paint, "Try Me", mutableImage);

                BitmapDrawable bitmapDrawableWithText = new BitmapDrawable(getResources(), mutableImage);

                inboxMessages.add(new InboxItem(bitmapDrawableWithText,
                        huayuMessageMetaDataItem.getPuzzleId(),
                        huayuMessageMetaDataItem.getId(),
                        huayuMessageMetaDataItem.getSecondsAllowed(),
                        huayuMessageMetaDataItem.getMessageText(),
                        huayuMessageMetaDataItem.getFromUser(),
                        huayuMessageMetaDataItem.getMessageStatus(),
                        huayuMessageMetaDataItem.getTryMeGame(),
                        huayuMessageMetaDataItem.getImageQuickBloxId(),
                        huayuMessageMetaDataItem.getImageUrl()));
            } else {

                // Real unsolved challenges keep the plain question mark until they are played.
                Drawable drawable = resources.getDrawable(R.drawable.questionmark);

                inboxMessages.add(new InboxItem(drawable,
                        huayuMessageMetaDataItem.getPuzzleId(),
                        huayuMessageMetaDataItem.getId(),
                        huayuMessageMetaDataItem.getSecondsAllowed(),
                        huayuMessageMetaDataItem.getMessageText(),
                        huayuMessageMetaDataItem.getFromUser(),
                        huayuMessageMetaDataItem.getMessageStatus(),
                        huayuMessageMetaDataItem.getTryMeGame(),
                        huayuMessageMetaDataItem.getImageQuickBloxId(),
                        huayuMessageMetaDataItem.getImageUrl()));
            }
        }

        // Reversed so the last record the database returns shows at the top; onListItemClick
        // depends on this same order.
        Collections.reverse(inboxMessages);

        InboxListViewAdapter inboxListViewAdapter = new InboxListViewAdapter(getActivity(), inboxMessages);

        setListAdapter(inboxListViewAdapter);

        // The button is looked up in the host activity's layout, not the fragment's, and its
        // listener is replaced on every resume.
        FloatingActionButton myFab = (FloatingActionButton) getActivity().findViewById(R.id.huayufloatingactionbutton);

        myFab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Hands a fixed web video address to whichever app handles ACTION_VIEW.
                Uri uri = Uri.parse("https://www.youtube.com/watch?v=VFj5KfDaTWQ");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);

            }
        });

    }



    /**
     * Routes a tap by try-me flag, then by status: solved opens CompletedGameActivity, failed
     * shows the delete dialog, and anything else starts the game for its puzzle id. Real
     * challenges download their image first, while examples start at once. Puzzle ids outside 5–13
     * do nothing beyond logging the start event.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id){
        // The position indexes the reversed list built in onResume, which is the order the adapter
        // shows.
        InboxItem inboxItem = inboxMessages.get(position);

        if (!inboxItem.getTryMeGame()) {

            if (inboxItem.getMessageStatus() == MessageStatus.SolveSucceeded || inboxItem.getMessageStatus() == MessageStatus.SolveSucceededMetadataSent) {

                Intent intent = new Intent(getActivity(), CompletedGameActivity.class);

                // createBundleForSuccessfulGame also starts the activity.
                createBundleForSuccessfulGame(inboxItem, intent);

            } else if (inboxItem.getMessageStatus() == MessageStatus.SolveFailed || inboxItem.getMessageStatus() == MessageStatus.SolveFailedMetadataSent){

                // A failed challenge cannot be replayed; the tap only opens a dialog given the
                // record id and QuickBlox image id.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                DeleteInboxMessagesFragment deleteInboxMessagesFragment = new DeleteInboxMessagesFragment();
                Bundle messageArguments = new Bundle();
                messageArguments.putInt(ID, inboxItem.getId());
                messageArguments.putString(IMAGE_QUICKBLOX_ID, inboxItem.getImageQuickbloxId());
                deleteInboxMessagesFragment.setArguments(messageArguments);

                deleteInboxMessagesFragment.show(ft, "deleteInboxMessagesFragment");

            } else {

                // Logged before the download, so the event counts taps even when the download
                // later fails.
                FlurryAgent.logEvent("Started Challenge");

                // Puzzle groups 5–8, 9–10 and 11–13 do not overlap, so at most one of these three
                // checks starts a download.
                if (inboxItem.getPuzzleId() == 5 || inboxItem.getPuzzleId() == 6 || inboxItem.getPuzzleId() == 7 || inboxItem.getPuzzleId() == 8) {

                    addImageToFileSystem(inboxItem.getImageQuickbloxId(), inboxItem, MainActivity.class, v);

                }

                if (inboxItem.getPuzzleId() == 9 || inboxItem.getPuzzleId() == 10) {

                    addImageToFileSystem(inboxItem.getImageQuickbloxId(), inboxItem, PairsActivity.class, v);

                }

                if (inboxItem.getPuzzleId() == 11 || inboxItem.getPuzzleId() == 12 || inboxItem.getPuzzleId() == 13) {

                    addImageToFileSystem(inboxItem.getImageQuickbloxId(), inboxItem, StitchUpActivity.class, v);

                }
            }
        } else {
            if (inboxItem.getTryMeGame()) {

                if (inboxItem.getMessageStatus() == MessageStatus.SolveSucceeded || inboxItem.getMessageStatus() == MessageStatus.SolveSucceededMetadataSent) {

                    Intent intent = new Intent(getActivity(), CompletedGameActivity.class);

                    // Unlike real solved games, examples pass the full createBundle extras to
                    // CompletedGameActivity, including the intro text for their puzzle group.
                    createBundle(inboxItem, intent, inboxItem.getPuzzleId());

                } else if (inboxItem.getMessageStatus() == MessageStatus.SolveFailed || inboxItem.getMessageStatus() == MessageStatus.SolveFailedMetadataSent){

                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    DeleteInboxMessagesFragment deleteInboxMessagesFragment = new DeleteInboxMessagesFragment();
                    Bundle messageArguments = new Bundle();
                    messageArguments.putInt(ID, inboxItem.getId());
                    messageArguments.putString(IMAGE_QUICKBLOX_ID, inboxItem.getImageQuickbloxId());
                    deleteInboxMessagesFragment.setArguments(messageArguments);

                    deleteInboxMessagesFragment.show(ft, "deleteInboxMessagesFragment");

                } else {

                    // Separate event name, so example starts are counted apart from real ones.
                    FlurryAgent.logEvent("Started Example Challenge");

                    if (inboxItem.getPuzzleId() == 5 || inboxItem.getPuzzleId() == 6 || inboxItem.getPuzzleId() == 7 || inboxItem.getPuzzleId() == 8) {

                        // Examples use bundled images, so no sign-in or download happens before
                        // the game starts.
                        Intent intent = new Intent(getActivity(), MainActivity.class);

                        createBundle(inboxItem, intent, inboxItem.getPuzzleId());

                    }

                    if (inboxItem.getPuzzleId() == 9 || inboxItem.getPuzzleId() == 10) {

                        Intent intent = new Intent(getActivity(), PairsActivity.class);

                        createBundle(inboxItem, intent, inboxItem.getPuzzleId());

                    }

                    if (inboxItem.getPuzzleId() == 11 || inboxItem.getPuzzleId() == 12 || inboxItem.getPuzzleId() == 13) {

                        Intent intent = new Intent(getActivity(), StitchUpActivity.class);

                        createBundle(inboxItem, intent, inboxItem.getPuzzleId());
                    }
                }
            }
        }
    }



    /**
     * Packs the item into extras and starts the activity the intent names; startActivity(Intent,
     * Bundle) appeared in API level 16 and gets the same bundle as its start options. For example,
     * an example game with puzzle id 9 gets TRY_ME_GAME set to MATCH_PAIRS, a real one gets
     * NOT_TRY_ME_GAME set to GET_READY, and ids outside 5–13 get neither key.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void createBundle(InboxItem inboxItem, Intent intent, int puzzleId) {
        Bundle args = new Bundle();
        args.putInt(PUZZLE_ID, inboxItem.getPuzzleId());
        args.putInt(ID, inboxItem.getId());
        args.putInt(SECONDS_ALLOWED, inboxItem.getSecondsAllowed());
        args.putString(MESSAGE_TEXT, inboxItem.getMessageText());
        args.putString(FROM_USER, inboxItem.getFromUser());
        // The status travels as its ordinal, so reordering the MessageStatus constants changes
        // what receivers decode.
        args.putInt(MESSAGE_STATUS, inboxItem.getMessageStatus().ordinal());
        args.putString(INBOX_OR_OUTBOX, INBOX);
        args.putString(IMAGE_QUICKBLOX_ID, inboxItem.getImageQuickbloxId());
        args.putBoolean(IS_A_TRY_ME_GAME, inboxItem.getTryMeGame());

        // Only real challenges carry a file path, and only when the cached file exists; examples
        // rely on bundled images.
        if (!inboxItem.getTryMeGame()) {
            // This is the same path that writeInputStreamToFileOutputStream saves to and
            // constructHuayuRotatedBitmap reads.
            File file = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), "HuayuMessengerApp/" + inboxItem.getImageQuickbloxId() + ".png");
            if (file.exists()) {

                args.putString(IMAGE_ABSOLUTE_PATH, file.getAbsolutePath());
            }
        }

        if (inboxItem.getTryMeGame() && (puzzleId == 5 || puzzleId == 6 || puzzleId == 7 || puzzleId == 8)) {
            args.putString(TRY_ME_GAME, DESTROY_THE_BLOCKS);
        } else if (!inboxItem.getTryMeGame() && (puzzleId == 5 || puzzleId == 6 || puzzleId == 7 || puzzleId == 8)) {
            args.putString(NOT_TRY_ME_GAME, GET_READY);
        } else if (inboxItem.getTryMeGame() && (puzzleId == 9 || puzzleId == 10)) {
            args.putString(TRY_ME_GAME, MATCH_PAIRS);
        } else if (!inboxItem.getTryMeGame() && (puzzleId == 9 || puzzleId == 10)) {
            args.putString(NOT_TRY_ME_GAME, GET_READY);
        } else if (inboxItem.getTryMeGame() && (puzzleId == 11 || puzzleId == 12 || puzzleId == 13)) {
            args.putString(TRY_ME_GAME, BALL_THROUGH_THE_GATES);
        } else if (!inboxItem.getTryMeGame() && (puzzleId == 11 || puzzleId == 12 || puzzleId == 13)) {
            args.putString(NOT_TRY_ME_GAME, GET_READY);
        }

        intent.putExtras(args);
        startActivity(intent, args);
    }



    /**
     * Starts the completed-game screen with only id, text, sender and the inbox marker; the path
     * key holds the record's image URL rather than a cached file path.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void createBundleForSuccessfulGame(InboxItem inboxItem, Intent intent) {
        Bundle args = new Bundle();
        args.putInt(ID, inboxItem.getId());
        args.putString(MESSAGE_TEXT, inboxItem.getMessageText());
        args.putString(FROM_USER, inboxItem.getFromUser());
        args.putString(INBOX_OR_OUTBOX, INBOX);
        args.putString(IMAGE_ABSOLUTE_PATH, inboxItem.getImageUrl());

        intent.putExtras(args);
        startActivity(intent, args);
    }



    /**
     * Downloads the message image for a real challenge, caches it under
     * Pictures/HuayuMessengerApp, then starts the game activity given by clazz. If the session,
     * the download or the saving fails, the progress bar is hidden and the user is told.
     */
    private void addImageToFileSystem(final String imageQuickbloxId, final InboxItem inboxItem, final Class clazz, View v) {
        // Missing credentials default to empty strings and are still sent to the session request;
        // a failed sign-in ends in downloadFailed.
        SharedPreferences huayuPreferences = getActivity().getSharedPreferences("HuayuMessagePreference", Context.MODE_PRIVATE);

        final String huayuUser = huayuPreferences.getString("huayu-user", "");
        final String password = huayuPreferences.getString("huayu-password", "");

        // The bar is in the host activity's layout and stays visible until the game starts or a
        // failure path hides it.
        final ProgressBar progressBar = (ProgressBar) getActivity().findViewById(R.id.inbox_progress_bar);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.rgb(113, 109, 118), PorterDuff.Mode.SRC_IN);

        // The SDK is configured before every sign-in from the app id and two keys decoded at run
        // time.
        QBSettings.getInstance().fastConfigInit(String.valueOf(APP_ID), HexUtil.decode(CompletedGameActivity.getQuickBloxAk()),
                HexUtil.decode(CompletedGameActivity.getQuickBloxAs()));

        final QBUser qbUser = new QBUser(huayuUser, password);

        // The calls are nested because the download may only be requested once the session exists.
        QBAuth.createSession(qbUser, new QBEntityCallbackImpl<QBSession>() {

            @Override
            public void onSuccess(QBSession qbSession, Bundle bundle) {

                QBContent.downloadFile(imageQuickbloxId, new QBEntityCallback<InputStream>() {

                    @Override
                    public void onSuccess(InputStream inputStream, Bundle bundle) {
                        if (inputStream != null) {
                            Log.d("no input stream", "Input stream received");
                        }

                        // The write happens even if the fragment has detached meanwhile, so the
                        // image is still cached for the next tap.
                        boolean written = writeInputStreamToFileOutputStream(inputStream, imageQuickbloxId);

                        // The user may have left the inbox while the image was downloading
                        if (getActivity() == null) {
                            return;
                        }
                        if (!written) {
                            downloadFailed(progressBar);
                            return;
                        }

                        // clazz is the game activity onListItemClick picked for the puzzle group.
                        Intent intent = new Intent(getActivity(), clazz);

                        createBundle(inboxItem, intent, inboxItem.getPuzzleId());

                        progressBar.setVisibility(View.GONE);

                    }

                    // This variant carries no stream, so there is nothing to save or start.
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(List<String> list) {
                        // A download error ends the same way as a session error below.
                        downloadFailed(progressBar);
                    }

                });

            }

            @Override
            public void onError(List<String> strings) {
                downloadFailed(progressBar);
            }
        });

    }



    /**
     * Always hides the progress bar, but shows the alert only while the fragment has an activity,
     * because the builder needs one.
     */
    private void downloadFailed(ProgressBar progressBar) {
        progressBar.setVisibility(View.GONE);
        if (getActivity() != null) {
            // The text colour 716D76 is the hex form of Color.rgb(113, 109, 118), the grey used
            // for the progress bar.
            new AlertDialog.Builder(getActivity())
                    .setMessage(Html.fromHtml("<font color='#716D76'>The message could not be opened. Please try again</font>"))
                    .setPositiveButton("OK", null)
                    .show();
        }
    }



    /**
     * Returns false when the image could not be saved.
     */
    private boolean writeInputStreamToFileOutputStream(InputStream inputStream, String imageQuickbloxId) {
        // Named by QuickBlox image id plus .png, so there is one cached file per image id.
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "HuayuMessengerApp/" + imageQuickbloxId + ".png");

        // An existing file is kept and never overwritten, so a message whose QuickBlox id was
        // already downloaded reuses the cached image. Both streams are closed either way.
        try (InputStream downloadedStream = inputStream) {

            // When the file is already there, the stream is closed unread and the method returns
            // true.
            if (!file.exists()) {

                // The folder is missing until something is first saved there
                file.getParentFile().mkdirs();

                // If the folder could not be made, this constructor throws and the method returns
                // false.
                try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {

                    IOUtils.copy(downloadedStream, fileOutputStream);

                    fileOutputStream.flush();

                } catch (IOException exception) {

                    // A partly written file would be kept as the image from then on
                    file.delete();

                    // Rethrown so that the outer catch turns the failure into a false result.
                    throw exception;
                }
            }

        } catch (IOException exception) {

            return false;

        }

        // True covers both a fresh copy and an image that was already cached.
        return true;

    }



    /**
     * Loads the cached image for a record, falling back to the question mark, and scales it to a
     * square thumbnail sized by screen width. Aspect ratio is not kept, so an 800×600 image on a
     * 720 px wide screen becomes 320×320.
     */
    private Bitmap constructHuayuRotatedBitmap(HuayuMessageMetaData metaData) {
        // Stays null when the file is missing.
        String path = null;
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "HuayuMessengerApp/" + metaData.getImageQuickBloxId() + ".png");
        if (file.exists()) {
            path = file.getAbsolutePath();
        }
        Bitmap imageBitmap = BitmapFactory.decodeFile(path);
        // A missing or unreadable image shows as the question mark
        if (imageBitmap == null) {
            imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.questionmark);
        }
        // Widths are checked in order: up to 480 px gives 180, exactly 1080 gives 420, any other
        // width up to 1100 gives 320, and wider gives 540. So 720 gives 320 and 1440 gives 540.
        Bitmap imageBitmapCircle = null;

        Log.d(TAG, "Screen Width" + getWidthOfScreen());

        // Thumbnail size depends on the screen width
        if (getWidthOfScreen() <= 480) {
            // With filter false, scaling uses no bilinear filtering.
            imageBitmapCircle = Bitmap.createScaledBitmap(imageBitmap, 180, 180, false);
        } else if (getWidthOfScreen() == 1080) {
            imageBitmapCircle = Bitmap.createScaledBitmap(imageBitmap, 420, 420, false);
        } else if (getWidthOfScreen() <= 1100){
            imageBitmapCircle = Bitmap.createScaledBitmap(imageBitmap, 320, 320, false);
        } else{
            imageBitmapCircle = Bitmap.createScaledBitmap(imageBitmap, 540, 540, false);
        }

        Matrix matrix = new Matrix();

        matrix.postRotate(0);

        return Bitmap.createBitmap(imageBitmapCircle, 0, 0, imageBitmapCircle.getWidth(), imageBitmapCircle.getHeight(),
                matrix, true);

    }



    /**
     * Reads the current display width in pixels through the host activity, so the fragment must be
     * attached; it is called two to four times per thumbnail.
     */
    private int getWidthOfScreen()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;

    }



    /**
     * Builds the row item from the record and the given thumbnail, with the same argument order as
     * the other InboxItem constructions in onResume.
     */
    private InboxItem createInboxItemForSuccessfulGame(HuayuMessageMetaData huayuMessageMetaDataItem, Drawable drawable) {

        return new InboxItem(drawable, huayuMessageMetaDataItem.getPuzzleId(),
                huayuMessageMetaDataItem.getId(),
                huayuMessageMetaDataItem.getSecondsAllowed(),
                huayuMessageMetaDataItem.getMessageText(),
                huayuMessageMetaDataItem.getFromUser(),
                huayuMessageMetaDataItem.getMessageStatus(),
                huayuMessageMetaDataItem.getTryMeGame(),
                huayuMessageMetaDataItem.getImageQuickBloxId(),
                huayuMessageMetaDataItem.getImageUrl());

    }



    /**
     * Paints a white band across the bitmap and centres the text on the canvas. For a 300 px high
     * bitmap, the band runs from y 100 to 200, that is from height/3 to height/2 + 50.
     */
    private static void drawText(Canvas canvas, Paint canvasPaint, String text, Bitmap bitmap) {

        Paint rectPaint = new Paint();

        rectPaint.setColor(Color.WHITE);

        rectPaint.setStrokeWidth(3);

        canvas.drawRect(0, bitmap.getHeight()/3, bitmap.getWidth(), (bitmap.getHeight()/2) + 50, rectPaint);

        // Integer division, so an odd width of 301 gives 150.
        int xPos = (canvas.getWidth() / 2);
        // Ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // to centre the glyphs vertically; with ascent -60 and descent 15, the baseline lands 22.5
        // px below the middle.
        float yPos = (canvas.getHeight() / 2) - ((canvasPaint.descent() + canvasPaint.ascent()) / 2);

        canvas.drawText(text, xPos, yPos, canvasPaint);

    }

}
