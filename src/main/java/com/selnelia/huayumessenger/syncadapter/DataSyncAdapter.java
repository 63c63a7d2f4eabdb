/*
 * Sends locally queued message work to the QuickBlox backend during an Android sync pass, moving
 * each database row through a chain of statuses. onPerformSync reads pending sent and received
 * messages from DatabaseHandler. Only when some list has rows does it configure QuickBlox, open a
 * session and sign in with credentials from shared preferences. Sent messages then advance
 * ImageSaved → ImageUploaded → MetadataUploaded → PushMessageSent, and each of these stages
 * re-reads the table, so one row can pass every stage in a single sync. Received messages whose
 * puzzle was solved or failed get their metadata uploaded, and their senders get a push.
 */
package com.selnelia.huayumessenger.syncadapter;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.quickblox.auth.QBAuth;
import com.quickblox.content.QBContent;
import com.quickblox.content.model.QBFile;
import com.quickblox.core.QBSettings;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.core.request.QBPagedRequestBuilder;
import com.quickblox.customobjects.QBCustomObjects;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.messages.QBMessages;
import com.quickblox.messages.model.QBEnvironment;
import com.quickblox.messages.model.QBEvent;
import com.quickblox.messages.model.QBNotificationType;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;
import com.selnelia.huayumessenger.CompletedGameActivity;
import com.selnelia.huayumessenger.dbhandler.DatabaseHandler;
import com.selnelia.huayumessenger.domain.HuayuMessageMetaData;
import com.selnelia.huayumessenger.domain.MessageStatus;
import com.selnelia.huayumessenger.util.DateTimeUtil;
import com.selnelia.huayumessenger.util.HexUtil;
import com.selnelia.huayumessenger.util.Md5Util;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import static com.selnelia.huayumessenger.definitions.Consts.APP_ID;

/**
 * Sync adapter whose work is all in onPerformSync. The framework calls that method on a background
 * thread, so the blocking QuickBlox calls below run one after another on that thread.
 */
public class DataSyncAdapter extends AbstractThreadedSyncAdapter {
    private static final String TAG = DataSyncAdapter.class.getSimpleName();
    /**
     * Built in a field initializer, which runs after the super constructor has stored the context,
     * so getContext() already returns it here. Every sync run of this adapter instance shares this
     * one handler.
     */
    private DatabaseHandler databaseHandler = new DatabaseHandler(getContext());

    public DataSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    public DataSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
    }

    /**
     * Runs one sync pass. The account, extras, authority, provider and syncResult arguments are
     * not read, so every call works on the same local tables and records no counts or errors in
     * syncResult.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, final SyncResult syncResult) {
        Log.d(TAG, "Sync Start : " + DateTimeUtil.getDateTime());
        // These first reads are a snapshot that decides whether to touch the network at all. The
        // three sent lists are read again after sign-in, but the two received lists are used as
        // read here for the rest of the pass.
        List<HuayuMessageMetaData> imageSavedList = databaseHandler.getSendMessagesByStatus(MessageStatus.ImageSaved);
        List<HuayuMessageMetaData> imageUploadedList = databaseHandler.getSendMessagesByStatus(MessageStatus.ImageUploaded);
        List<HuayuMessageMetaData> metadataUploadedList = databaseHandler.getSendMessagesByStatus(MessageStatus.MetadataUploaded);
        List<HuayuMessageMetaData> solvedSuccededReceivedList = databaseHandler.getReceivedMessageByStatus(MessageStatus.SolveSucceeded);
        List<HuayuMessageMetaData> solvedFailedReceivedList = databaseHandler.getReceivedMessageByStatus(MessageStatus.SolveFailed);


        // Login and password come from app-private preferences; absent keys give empty
        // credentials, which show up later as a failed sign-in in the log.
        SharedPreferences huayuMessagePreference = getContext().getSharedPreferences("HuayuMessagePreference", Context.MODE_PRIVATE);
        String huayuUser = huayuMessagePreference.getString("huayu-user", "");
        String password = huayuMessagePreference.getString("huayu-password", "");
        // With all five lists empty, the pass ends here, before any setup or network call.
        if (!imageSavedList.isEmpty() || !imageUploadedList.isEmpty() || !metadataUploadedList.isEmpty()
                || !solvedSuccededReceivedList.isEmpty() || !solvedFailedReceivedList.isEmpty()) {
            // The app id and the hex-encoded key and secret are configured before any request is
            // made, on every sync that has work to do.
            QBSettings.getInstance().fastConfigInit(String.valueOf(APP_ID),
                    HexUtil.decode(CompletedGameActivity.getQuickBloxAk()),
                    HexUtil.decode(CompletedGameActivity.getQuickBloxAs()));
            QBUser user = new QBUser(huayuUser, password);
            // A failed session is only logged. Control still falls through to signIn, and only a
            // failed sign-in stops the pass.
            try {
                QBAuth.createSession(user);
            } catch (QBResponseException e) {
                Log.d(TAG, "Session Failed : Username" + user.getLogin(), e);
                e.printStackTrace();
            }

            QBUser qbUser = null;
            try {
                qbUser = QBUsers.signIn(user);
            } catch (QBResponseException e) {
                Log.d(TAG, "Sign In failed" + user.getLogin(), e);
            }
            // Without a signed-in user nothing is uploaded and no status changes, so every pending
            // row waits for the next sync.
            if (qbUser != null) {
                // Read again so the list matches the current table rather than the snapshot taken
                // before the network setup.
                imageSavedList = databaseHandler.getSendMessagesByStatus(MessageStatus.ImageSaved);
                Log.d(TAG, "ImageSaved Count : " + String.valueOf(imageSavedList.size()));
                if ((imageSavedList != null) && (imageSavedList.size() > 0)) {
                    for (HuayuMessageMetaData huayuMessageMetaData : imageSavedList) {  //TODO check for null imageUrl
                        File imageFile = null;
                        try {
                            // The stored image URL is parsed as a URI. new URI rejects malformed
                            // text, and File(URI) rejects anything that is not an absolute file
                            // URI. In either case the row is skipped with its status still
                            // ImageSaved, so it is tried again next sync.
                            imageFile = new File(new URI(huayuMessageMetaData.getImageUrl()));
                        } catch (URISyntaxException | IllegalArgumentException e) {
                            Log.d(TAG, "File Not found Error", e);
                            e.printStackTrace();
                            continue;
                        }
                        try {
                            // The returned file UID is stored in the same update as the new
                            // status, and later becomes the blobUID of the metadata object. A
                            // failed upload leaves the row at ImageSaved.
                            QBFile qbFile = QBContent.uploadFileTask(imageFile, true, "");
                            databaseHandler.updateMessageByStatusAndImageId(huayuMessageMetaData.getId(), MessageStatus.ImageUploaded, qbFile.getUid());
                        } catch (QBResponseException e) {
                            Log.d(TAG, "Image Upload failed Error", e);
                            e.printStackTrace();
                        }
                    }

                }
                // Read after the upload loop, so it holds rows promoted a moment ago as well as
                // rows that reached ImageUploaded on earlier syncs.
                imageUploadedList = databaseHandler.getSendMessagesByStatus(MessageStatus.ImageUploaded);
                Log.d(TAG, "ImageUploadCount : " + String.valueOf(imageUploadedList.size()));
                if (imageUploadedList != null && !imageUploadedList.isEmpty() && imageUploadedList.size() > 0) {
                    List<QBCustomObject> customObjectsList = new ArrayList<QBCustomObject>();
                    for (HuayuMessageMetaData huayuMessageMetaData : imageUploadedList) {
                        // Try-me games get no server object, but the loop after createObjects
                        // still moves them to MetadataUploaded along with the others.
                        if (!huayuMessageMetaData.getTryMeGame()) {
                            QBCustomObject customObject = new QBCustomObject("MessageMetadata");
                            // Times are sent as milliseconds and the status as the enum's ordinal,
                            // so reordering the MessageStatus constants would change what the
                            // server stores.
                            customObject.put("timeCreated", DateTimeUtil.getDateTimeInMilliSecond(huayuMessageMetaData.getTimeCreated()));
                            customObject.put("timeOfLastStatusUpdate", DateTimeUtil.getDateTimeInMilliSecond(huayuMessageMetaData.getTimeOfLastStatusUpdate()));
                            customObject.put("fromUsername", huayuMessageMetaData.getFromUser());
                            customObject.put("toUsername", huayuMessageMetaData.getToUser());
                            customObject.put("status", MessageStatus.ImageUploaded.ordinal());
                            customObject.put("secondsAllowed", huayuMessageMetaData.getSecondsAllowed());
                            customObject.put("puzzleId", huayuMessageMetaData.getPuzzleId());
                            customObject.put("text", huayuMessageMetaData.getMessageText());
                            customObject.put("toPhoneNumber", huayuMessageMetaData.getToPhoneNumber());
                            customObject.put("blobUID", huayuMessageMetaData.getImageQuickBloxId());
                            customObjectsList.add(customObject);
                        }

                    }
                    try {
                        // One batch call covers all rows. If it throws, no row is promoted, and
                        // the whole list is sent again on the next sync.
                        QBCustomObjects.createObjects(customObjectsList);
                        for (HuayuMessageMetaData huayuMessageMetaData : imageUploadedList) {
                            databaseHandler.updateMessageByStatus(huayuMessageMetaData.getId(), MessageStatus.MetadataUploaded, true);
                        }
                    } catch (QBResponseException e) {
                        Log.e(TAG, "Metaupload failed" + e.getLocalizedMessage(), e);
                    }
                }
                // Includes rows promoted just above, so a message can go from saved image to push
                // in a single pass.
                metadataUploadedList = databaseHandler.getSendMessagesByStatus(MessageStatus.MetadataUploaded);
                Log.d(TAG, "MetadatauploadCount : " + String.valueOf(metadataUploadedList.size()));
                if (!metadataUploadedList.isEmpty() && metadataUploadedList.size() > 0) {
                    QBEvent qbEvent = new QBEvent();
                    qbEvent.setNotificationType(QBNotificationType.PUSH);
                    qbEvent.setEnvironment(QBEnvironment.PRODUCTION);
                    qbEvent.setMessage("You have been sent a new message on Huayu!");
                    // Recipients are taken from toUserId. Rows without one are still marked as
                    // sent below but add nobody to the push, and a recipient with two new messages
                    // is listed twice.
                    StringifyArrayList<Integer> userIds = new StringifyArrayList<>();
                    for (HuayuMessageMetaData huayuMessageMetaData : metadataUploadedList) {
                        if (huayuMessageMetaData.getToUserId() != null)
                            userIds.add(huayuMessageMetaData.getToUserId());

                    }
                    qbEvent.setUserIds(userIds);
                    try {
                        QBMessages.createEvent(qbEvent);
                        Log.d(TAG, "Push-Success");
                    } catch (QBResponseException e) {
                        Log.d(TAG, "Push-Fail", e);
                        e.printStackTrace();
                    }
                    // Rows are promoted after the push attempt whatever its outcome, so this code
                    // pushes each message at most once.
                    for (HuayuMessageMetaData huayuMessageMetaData : metadataUploadedList) {
                        databaseHandler.updateMessageByStatus(huayuMessageMetaData.getId(), MessageStatus.PushMessageSent, true);
                    }
                }
                // Works from the snapshot taken at the start of the pass and reports the
                // receiver's result as a metadata object whose status is SolveSucceeded.
                if (solvedSuccededReceivedList != null && !solvedSuccededReceivedList.isEmpty() && solvedSuccededReceivedList.size() > 0) {
                    List<QBCustomObject> customObjectsList = new ArrayList<QBCustomObject>();
                    Log.d(TAG, "Solve succeded");
                    for (HuayuMessageMetaData huayuMessageMetaData : solvedSuccededReceivedList) {
                        if (!huayuMessageMetaData.getTryMeGame()) {
                            QBCustomObject customObject = new QBCustomObject("MessageMetadata");
                            customObject.put("timeCreated", DateTimeUtil.getDateTimeInMilliSecond(huayuMessageMetaData.getTimeCreated()));
                            customObject.put("timeOfLastStatusUpdate", DateTimeUtil.getDateTimeInMilliSecond(huayuMessageMetaData.getTimeOfLastStatusUpdate()));
                            customObject.put("fromUsername", huayuMessageMetaData.getFromUser());
                            customObject.put("toUsername", huayuMessageMetaData.getToUser());
                            customObject.put("status", MessageStatus.SolveSucceeded.ordinal());
                            customObject.put("secondsAllowed", huayuMessageMetaData.getSecondsAllowed());
                            customObject.put("puzzleId", huayuMessageMetaData.getPuzzleId());
                            customObject.put("text", huayuMessageMetaData.getMessageText());
                            customObject.put("toPhoneNumber", huayuMessageMetaData.getToPhoneNumber());
                            customObject.put("blobUID", huayuMessageMetaData.getImageQuickBloxId());
                            customObjectsList.add(customObject);
                        }
                    }
                    try {
                        // This check skips the server call when every row is a try-me game.
                        if (customObjectsList.size() > 0)
                            QBCustomObjects.createObjects(customObjectsList);
                        // Only rows that were included in the upload move to
                        // SolveSucceededMetadataSent; try-me rows keep their status.
                        for (HuayuMessageMetaData huayuMessageMetaData : solvedSuccededReceivedList) {
                            if (!huayuMessageMetaData.getTryMeGame())
                                databaseHandler.updateReceivedMessageByStatus(huayuMessageMetaData.getId(), MessageStatus.SolveSucceededMetadataSent, true);
                        }
                    } catch (QBResponseException e) {
                        Log.e(TAG, e.getLocalizedMessage(), e);
                    }
                }
                // Follows the success branch for failed solves: SolveFailed is sent as the status,
                // and uploaded rows move to SolveFailedMetadataSent.
                if (solvedFailedReceivedList != null && !solvedFailedReceivedList.isEmpty() && solvedFailedReceivedList.size() > 0) {
                    List<QBCustomObject> customObjectsList = new ArrayList<QBCustomObject>();
                    Log.d(TAG, "Solve Failed");
                    for (HuayuMessageMetaData huayuMessageMetaData : solvedFailedReceivedList) {
                        if (!huayuMessageMetaData.getTryMeGame()) {
                            QBCustomObject customObject = new QBCustomObject("MessageMetadata");
                            customObject.put("timeCreated", DateTimeUtil.getDateTimeInMilliSecond(huayuMessageMetaData.getTimeCreated()));
                            customObject.put("timeOfLastStatusUpdate", DateTimeUtil.getDateTimeInMilliSecond(huayuMessageMetaData.getTimeOfLastStatusUpdate()));
                            customObject.put("fromUsername", huayuMessageMetaData.getFromUser());
                            customObject.put("toUsername", huayuMessageMetaData.getToUser());
                            customObject.put("status", MessageStatus.SolveFailed.ordinal());
                            customObject.put("secondsAllowed", huayuMessageMetaData.getSecondsAllowed());
                            customObject.put("puzzleId", huayuMessageMetaData.getPuzzleId());
                            customObject.put("text", huayuMessageMetaData.getMessageText());
                            customObject.put("toPhoneNumber", huayuMessageMetaData.getToPhoneNumber());
                            customObject.put("blobUID", huayuMessageMetaData.getImageQuickBloxId());
                            customObjectsList.add(customObject);
                        }

                    }
                    try {
                        if (customObjectsList.size() > 0)
                            QBCustomObjects.createObjects(customObjectsList);
                        for (HuayuMessageMetaData huayuMessageMetaData : solvedFailedReceivedList) {
                            if (!huayuMessageMetaData.getTryMeGame())
                                databaseHandler.updateReceivedMessageByStatus(huayuMessageMetaData.getId(), MessageStatus.SolveFailedMetadataSent, true);
                        }
                    } catch (QBResponseException e) {
                        Log.e(TAG, e.getLocalizedMessage(), e);
                    }
                }
                // Notifies the original senders of solved or failed messages. It runs from the
                // snapshot lists, so it happens even when one of the metadata uploads above threw.
                if ((!solvedSuccededReceivedList.isEmpty() && solvedSuccededReceivedList.size() > 0) || (!solvedFailedReceivedList.isEmpty() && solvedFailedReceivedList.size() > 0)) {
                    ArrayList<String> usersLogins = new ArrayList<>();
                    StringifyArrayList<Integer> userIds = new StringifyArrayList<>();
                    if (solvedSuccededReceivedList.size() > 0) {
                        for (HuayuMessageMetaData data : solvedSuccededReceivedList) {
                            // Server accounts are looked up by the MD5 of the sender's username,
                            // not by the raw name. A sender with several messages is added once
                            // per message. Try-me games, selected on every sync, have no sender
                            // to answer.
                            String fromUserLogin = Md5Util.md5(data.getFromUser());
                            if (!data.getTryMeGame())
                                usersLogins.add(fromUserLogin);
                        }
                    }
                    // Failed solves go into the same login list, so a sender with one solved and
                    // one failed message appears twice.
                    if (solvedFailedReceivedList.size() > 0) {
                        for (HuayuMessageMetaData data : solvedFailedReceivedList) {
                            String fromUserLogin = Md5Util.md5(data.getFromUser());
                            if (!data.getTryMeGame())
                                usersLogins.add(fromUserLogin);
                        }
                    }
                    // Only page 1 is fetched, with at most 50 users. For example, with 60 distinct
                    // senders the lookup returns 50 of them, and the other 10 get no push.
                    QBPagedRequestBuilder pagedRequestBuilder = new QBPagedRequestBuilder();
                    pagedRequestBuilder.setPage(1);
                    pagedRequestBuilder.setPerPage(50);
                    try {
                        // Each user found by login gives a server id as a push target. If the
                        // lookup fails, the error is only printed, userIds stays empty and no push
                        // is sent.
                        ArrayList<QBUser> qbusersByLogins = QBUsers.getUsersByLogins(usersLogins, pagedRequestBuilder, new Bundle());
                        if (!qbusersByLogins.isEmpty() && qbusersByLogins.size() > 0) {
                            for (QBUser sender : qbusersByLogins) {
                                userIds.add(sender.getId());
                            }
                        }
                    } catch (QBResponseException e) {
                        e.printStackTrace();
                    }
                    // No event is created when no sender was found. Rows promoted above are not
                    // selected again, so their notification is never retried.
                    if (!userIds.isEmpty()) {
                        QBEvent qbEvent = new QBEvent();
                        qbEvent.setNotificationType(QBNotificationType.PUSH);
                        qbEvent.setEnvironment(QBEnvironment.PRODUCTION);
                        qbEvent.setMessage("You got a response message on Huayu!");
                        qbEvent.setUserIds(userIds);
                        try {
                            QBMessages.createEvent(qbEvent);
                            Log.d(TAG, "Solved/Fail Push notification-Success");
                        } catch (QBResponseException e) {
                            Log.d(TAG, "Solved/Fail Push notification-Fail", e);
                            e.printStackTrace();
                        }

                    }
                }

            }
        }

    }

    /**
     * Returns the handler that this adapter reads and updates, the same instance created along
     * with the adapter.
     */
    public DatabaseHandler getDatabaseHandler() {
        return databaseHandler;
    }

}
