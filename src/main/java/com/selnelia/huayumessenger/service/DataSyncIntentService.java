/*
 * Pushes locally queued outgoing messages to QuickBlox and then pulls new server data back into
 * the local database, all in one background pass. It first reads five status lists from the
 * database. If none has rows, it does nothing, not even the download of new incoming messages.
 * Otherwise it configures the SDK, opens a session and signs in with credentials from shared
 * preferences. A sent message then moves along the chain ImageSaved, ImageUploaded,
 * MetadataUploaded, PushMessageSent. Each stage re-reads the database, so a row moved by one stage
 * is picked up by the next in the same run. Received messages that were solved or failed have
 * their result published, and their senders get a push. Finally two incremental queries fetch new
 * messages addressed to this user and results for messages this user sent, and write them locally.
 */
package com.selnelia.huayumessenger.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.quickblox.auth.QBAuth;
import com.quickblox.content.QBContent;
import com.quickblox.content.model.QBFile;
import com.quickblox.core.QBSettings;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.core.request.QBPagedRequestBuilder;
import com.quickblox.core.request.QBRequestGetBuilder;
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
import com.selnelia.huayumessenger.definitions.ContactStatus;
import com.selnelia.huayumessenger.domain.HuayuMessageMetaData;
import com.selnelia.huayumessenger.domain.MessageStatus;
import com.selnelia.huayumessenger.util.DateTimeUtil;
import com.selnelia.huayumessenger.util.HexUtil;
import com.selnelia.huayumessenger.util.Md5Util;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * As an IntentService, queued start requests are handled one at a time on a single worker thread.
 * The blocking SDK calls below therefore never run on the main thread, and two syncs never overlap
 * within one service instance.
 */
public class DataSyncIntentService extends IntentService {
    private static final String TAG = DataSyncIntentService.class.getSimpleName();
    /**
     * One handler is shared by every stage of onHandleIntent. The two fetch loops near the end
     * build their own handler from getBaseContext instead of using this field.
     */
    private DatabaseHandler databaseHandler = new DatabaseHandler(this);
    /**
     * Android creates services through the no-argument constructor. The name passed to super only
     * names the worker thread.
     */
    public DataSyncIntentService(){
        super("DataSyncIntentService");
    }
    public DataSyncIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // These first reads are a snapshot used mainly to decide whether to contact the server at
        // all. The three send lists are read again before each stage, but the two received lists
        // are used as read here for the rest of the run.
        Log.d(TAG, "Sync Start : " + DateTimeUtil.getDateTime());
        List<HuayuMessageMetaData> imageSavedList = databaseHandler.getSendMessagesByStatus(MessageStatus.ImageSaved);
        List<HuayuMessageMetaData> imageUploadedList = databaseHandler.getSendMessagesByStatus(MessageStatus.ImageUploaded);
        List<HuayuMessageMetaData> metadataUploadedList = databaseHandler.getSendMessagesByStatus(MessageStatus.MetadataUploaded);
        List<HuayuMessageMetaData> solvedSuccededReceivedList = databaseHandler.getReceivedMessageByStatus(MessageStatus.SolveSucceeded);
        List<HuayuMessageMetaData> solvedFailedReceivedList = databaseHandler.getReceivedMessageByStatus(MessageStatus.SolveFailed);
        // When a key was never stored, each preference falls back to an empty string. The tag
        // username is later matched against the toUsername and fromUsername fields on the server.
        SharedPreferences sharedPrefs = getSharedPreferences("HuayuMessagePreference", MODE_PRIVATE);
        String huayuUser = sharedPrefs.getString("huayu-user", "");
        String password = sharedPrefs.getString("huayu-password", "");
        String tagUserName = sharedPrefs.getString("huayu-tag-username", "");
        // This gate covers everything below, including the fetch of incoming messages. A device
        // with no pending local work therefore receives nothing new during this run.
        if(!imageSavedList.isEmpty()||!imageUploadedList.isEmpty() || !metadataUploadedList.isEmpty()
                ||!solvedSuccededReceivedList.isEmpty() || !solvedFailedReceivedList.isEmpty()) {
            // The SDK is configured again on every run, before any session call, because
            // createSession and every later request depend on these settings. The key and secret
            // are stored hex-encoded and decoded here.
            QBSettings.getInstance().fastConfigInit("YOUR_QUICKBLOX_APP_ID",
                    HexUtil.decode(CompletedGameActivity.getQuickBloxAk()), HexUtil.decode(CompletedGameActivity.getQuickBloxAs()));
            QBUser qbUser = new QBUser(huayuUser, password);
            // A failed session is only logged. Sign-in is still attempted, and only a null sign-in
            // result stops the pipeline.
            try {
                QBAuth.createSession(qbUser);
            } catch (QBResponseException e) {
                Log.d(TAG, "Session Failed : Username" + qbUser.getLogin(), e);
                e.printStackTrace();
            }
            QBUser userResult = null;
            try {
                userResult = QBUsers.signIn(qbUser);
            } catch (QBResponseException e) {
                Log.d(TAG, "Sign In failed" + qbUser.getLogin(), e);
            }
            // Every upload, push and fetch below requires a signed-in user. If signIn threw,
            // userResult stays null, no row changes status, and the same work is found again on
            // the next run.
            if(userResult!=null) {
                // Read again rather than reusing the snapshot, so each stage sees the current
                // database state.
                imageSavedList = databaseHandler.getSendMessagesByStatus(MessageStatus.ImageSaved);
                Log.d(TAG, "ImageSaved Count : " + String.valueOf(imageSavedList.size()));
                if(imageSavedList!=null && imageSavedList.size()> 0) {
                    for (HuayuMessageMetaData huayuMessageMetaData : imageSavedList) {
                        File file = null;
                        try {
                            file = new File(new URI(huayuMessageMetaData.getImageUrl().replaceAll(" ", "%20")));
                        } catch (URISyntaxException | IllegalArgumentException e) {
                            Log.d(TAG, "File Not found Error", e);
                            e.printStackTrace();
                            continue;
                        }
                        QBFile qbFile;
                        try {
                            // The file is uploaded with the public flag set. The returned uid is
                            // passed to the database together with the new ImageUploaded status.
                            // If the upload throws, the row stays ImageSaved and is retried on the
                            // next run.
                            qbFile = QBContent.uploadFileTask(file, true, "");
                            databaseHandler.updateMessageByStatusAndImageId(huayuMessageMetaData.getId(), MessageStatus.ImageUploaded, qbFile.getUid());
                        } catch (QBResponseException e) {
                            Log.d(TAG, "Image Upload failed Error", e);
                            e.printStackTrace();
                        }
                    }
                }
                // This re-read includes rows the upload loop has just advanced. One run can
                // therefore carry a message all the way from a saved image to a sent push.
                imageUploadedList = databaseHandler.getSendMessagesByStatus(MessageStatus.ImageUploaded);
                Log.d(TAG, "ImageUploadCount : " + String.valueOf(imageUploadedList.size()));
                if (imageUploadedList!=null && !imageUploadedList.isEmpty() && imageUploadedList.size() > 0) {
                    List<QBCustomObject> customObjectsList = new ArrayList<>();

                    // Try-me games are never published as server objects, but they still pass
                    // through the status update after the batch call.
                    for (HuayuMessageMetaData huayuMessageMetaData : imageUploadedList) {
                        if (!huayuMessageMetaData.getTryMeGame()) {
                            QBCustomObject customObject = new QBCustomObject("MessageMetadata");
                            // Times are sent as milliseconds and the status as its enum ordinal.
                            // The fetch code later maps ordinals back through
                            // MessageStatus.values(), so both sides depend on the same enum order.
                            customObject.put("timeCreated", DateTimeUtil.getDateTimeInMilliSecond(huayuMessageMetaData.getTimeCreated()));
                            customObject.put("timeOfLastStatusUpdate", DateTimeUtil.getDateTimeInMilliSecond(huayuMessageMetaData.getTimeOfLastStatusUpdate()));
                            customObject.put("fromUsername", huayuMessageMetaData.getFromUser());
                            customObject.put("toUsername", huayuMessageMetaData.getToUser());
                            customObject.put("status", MessageStatus.ImageUploaded.ordinal());
                            customObject.put("secondsAllowed", huayuMessageMetaData.getSecondsAllowed());
                            customObject.put("puzzleId", huayuMessageMetaData.getPuzzleId());
                            customObject.put("text", huayuMessageMetaData.getMessageText());
                            customObject.put("toPhoneNumber", huayuMessageMetaData.getToPhoneNumber());
                            // The blob uid ties this metadata object to the uploaded image file.
                            // It is also one of the three values the sender side uses to find its
                            // local row when a result comes back.
                            customObject.put("blobUID", huayuMessageMetaData.getImageQuickBloxId());
                            customObjectsList.add(customObject);

                        }
                    }
                    try {
                        // All objects are created in one batch call. If it succeeds, every row in
                        // imageUploadedList moves to MetadataUploaded. If it throws, no row moves
                        // and the whole batch is sent again on the next run.
                        QBCustomObjects.createObjects(customObjectsList);
                        for (HuayuMessageMetaData huayuMessageMetaData : imageUploadedList) {
                            databaseHandler.updateMessageByStatus(huayuMessageMetaData.getId(), MessageStatus.MetadataUploaded, true);
                        }
                    } catch (QBResponseException e) {
                        Log.e(TAG, "Metaupload failed" + e.getLocalizedMessage(), e);
                    }
                }
                // This re-read includes rows just marked MetadataUploaded by the batch above.
                metadataUploadedList = databaseHandler.getSendMessagesByStatus(MessageStatus.MetadataUploaded);
                Log.d(TAG, "MetadatauploadCount : " + String.valueOf(metadataUploadedList.size()));
                // A single push event covers every pending recipient instead of one event per
                // message.
                if(!metadataUploadedList.isEmpty() && metadataUploadedList.size() > 0) {
                    QBEvent qbEvent = new QBEvent();
                    qbEvent.setNotificationType(QBNotificationType.PUSH);
                    qbEvent.setEnvironment(QBEnvironment.PRODUCTION);
                    qbEvent.setMessage("You have been sent a new message on Huayu!");
                    StringifyArrayList<Integer> userIds = new StringifyArrayList<Integer>();
                    for(HuayuMessageMetaData huayuMessageMetaData : metadataUploadedList){
                        // A message with no recipient id adds no one to the event, but it is still
                        // marked as sent below.
                        if(huayuMessageMetaData.getToUserId()!=null)
                            userIds.add(huayuMessageMetaData.getToUserId());
                    }
                    qbEvent.setUserIds(userIds);

                    try {
                        QBMessages.createEvent(qbEvent);
                        Log.d(TAG, "Push-Success");
                    }
                    catch(QBResponseException e){
                        Log.d(TAG, "Push-Fail", e);
                        e.printStackTrace();
                    }
                    // The status moves to PushMessageSent after the attempt whatever its outcome.
                    // A push that failed is therefore not attempted again on a later run.
                    for(HuayuMessageMetaData huayuMessageMetaData : metadataUploadedList){
                        databaseHandler.updateMessageByStatus(huayuMessageMetaData.getId(), MessageStatus.PushMessageSent, true);
                    }
                }
                // The snapshot list taken at the start is used here. Results stored while this run
                // is in progress wait for the next run.
                if(solvedSuccededReceivedList!=null && !solvedSuccededReceivedList.isEmpty() && solvedSuccededReceivedList.size() > 0) {
                    List<QBCustomObject> customObjectsList = new ArrayList<>();
                    Log.d(TAG,"Solve succeded");
                    for (HuayuMessageMetaData huayuMessageMetaData : solvedSuccededReceivedList) {
                        if (!huayuMessageMetaData.getTryMeGame()) {
                            QBCustomObject customObject = new QBCustomObject("MessageMetadata");
                            customObject.put("timeCreated", DateTimeUtil.getDateTimeInMilliSecond(huayuMessageMetaData.getTimeCreated()));
                            customObject.put("timeOfLastStatusUpdate", DateTimeUtil.getDateTimeInMilliSecond(huayuMessageMetaData.getTimeOfLastStatusUpdate()));
                            customObject.put("fromUsername", huayuMessageMetaData.getFromUser());
                            customObject.put("toUsername", huayuMessageMetaData.getToUser());
                            // The SolveSucceeded ordinal is what the sender's device filters on
                            // when it fetches results.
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
                        // When every entry is a try-me game, the list is empty and no server call
                        // is made. Try-me rows are also not moved to the sent status.
                        if (customObjectsList.size() > 0)
                            QBCustomObjects.createObjects(customObjectsList);
                        for (HuayuMessageMetaData huayuMessageMetaData : solvedSuccededReceivedList) {
                            if (!huayuMessageMetaData.getTryMeGame()) {
                                // Only published rows move to SolveSucceededMetadataSent. If the
                                // batch call threw, none move and the batch is repeated on the
                                // next run.
                                databaseHandler.updateReceivedMessageByStatus(huayuMessageMetaData.getId(), MessageStatus.SolveSucceededMetadataSent, true);
                            }
                        }
                    } catch (QBResponseException e) {
                        Log.e(TAG, e.getLocalizedMessage(), e);
                    }
                }

                // This mirrors the success branch, publishing the SolveFailed ordinal and moving
                // rows to SolveFailedMetadataSent.
                if(solvedFailedReceivedList!=null && !solvedFailedReceivedList.isEmpty() && solvedFailedReceivedList.size() > 0) {
                    List<QBCustomObject> customObjectsList = new ArrayList<>();
                    Log.d(TAG,"Solve Failed");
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
                            if (!huayuMessageMetaData.getTryMeGame()) {
                                databaseHandler.updateReceivedMessageByStatus(huayuMessageMetaData.getId(), MessageStatus.SolveFailedMetadataSent, true);
                            }
                        }
                    } catch (QBResponseException e) {
                        Log.e(TAG, e.getLocalizedMessage(), e);
                    }
                }
                // Senders are notified whenever either snapshot list had rows, even if the
                // metadata batch above failed.
                if((!solvedSuccededReceivedList.isEmpty() && solvedSuccededReceivedList.size() > 0) || (!solvedFailedReceivedList.isEmpty() && solvedFailedReceivedList.size() > 0)) {
                    String fromUserLogin;
                    ArrayList<String> usersLogins = new ArrayList<String>();
                    StringifyArrayList<Integer> userIds = new StringifyArrayList<Integer>();
                    if(solvedSuccededReceivedList.size() > 0) {
                        for (HuayuMessageMetaData data : solvedSuccededReceivedList) {
                                // try-me games stay selected on every sync and have no sender to answer
                                fromUserLogin = Md5Util.md5(data.getFromUser());
                                if (!data.getTryMeGame())
                                    usersLogins.add(fromUserLogin);
                        }
                    }
                    if(solvedFailedReceivedList.size() > 0) {
                        for (HuayuMessageMetaData data : solvedFailedReceivedList) {
                            // Sender accounts are looked up by the MD5 digest of the sender
                            // username, which serves as the server login. A sender with several
                            // answered messages appears once per message in the list.
                            fromUserLogin = Md5Util.md5(data.getFromUser());
                            if (!data.getTryMeGame())
                                usersLogins.add(fromUserLogin);
                        }
                    }

                    // Only the first page of 50 users is requested, so senders beyond 50 matches
                    // are not notified.
                    QBPagedRequestBuilder pagedRequestBuilder = new QBPagedRequestBuilder();
                    pagedRequestBuilder.setPage(1);
                    pagedRequestBuilder.setPerPage(50);
                    try {
                        // If the lookup throws, userIds stays empty and the push below is skipped.
                        ArrayList<QBUser> qbusersByLogins = QBUsers.getUsersByLogins(usersLogins, pagedRequestBuilder, new Bundle());
                        if(!qbusersByLogins.isEmpty() && qbusersByLogins.size() > 0){
                            for(QBUser sender : qbusersByLogins){
                                userIds.add(sender.getId());
                            }
                        }
                    } catch(QBResponseException e) {
                        e.printStackTrace();
                    }
                    // The event is only sent when at least one sender was resolved.
                    if(!userIds.isEmpty())
                    {
                        QBEvent qbEvent = new QBEvent();
                        qbEvent.setNotificationType(QBNotificationType.PUSH);
                        qbEvent.setEnvironment(QBEnvironment.PRODUCTION);
                        qbEvent.setMessage("You got a response message on Huayu!");
                        qbEvent.setUserIds(userIds);
                        try {
                            QBMessages.createEvent(qbEvent);
                            Log.d(TAG, "Solved/Fail Push notification-Success");
                        }
                        catch(QBResponseException e){
                            Log.d(TAG, "Solved/Fail Push notification-Fail", e);
                            e.printStackTrace();
                        }
                    }
                }
                // The newest locally stored received message with status ImageUploaded sets a
                // watermark, and only server objects created strictly after it are fetched. If its
                // time converts to 5000 ms, an object at 5000 is skipped and one at 5001 is
                // fetched. With no stored message, every matching object is fetched.
                HuayuMessageMetaData latestReceivedMessage = databaseHandler.getLatestReceivedMessageByStatus(MessageStatus.ImageUploaded);
                QBRequestGetBuilder requestBuilder = new QBRequestGetBuilder();
                // Only objects addressed to this user and still in the ImageUploaded state are
                // requested.
                requestBuilder.eq("toUsername", tagUserName);
                requestBuilder.eq("status", MessageStatus.ImageUploaded.ordinal());
                if (latestReceivedMessage != null && latestReceivedMessage.getTimeCreated() != null && !TextUtils.isEmpty(latestReceivedMessage.getTimeCreated())) {
                    Log.d(TAG, "Found latest push notification");
                    requestBuilder.gt("timeCreated", DateTimeUtil.getDateTimeInMilliSecond(latestReceivedMessage.getTimeCreated()));
                }

                try {
                    ArrayList<QBCustomObject> qbCustomObjects = QBCustomObjects.getObjects("MessageMetadata", requestBuilder, new Bundle());
                    for (QBCustomObject qbCustomObject : qbCustomObjects) {
                        Log.d(TAG, "quickblox message retrieved");
                        HashMap<String, Object> qbCustomObjectFields = qbCustomObject.getFields();
                        HuayuMessageMetaData huayuMessageMetaData = new HuayuMessageMetaData();
                        Log.d(TAG,"To User Name" + qbCustomObjectFields.get("toUserName"));
                        Log.d(TAG,"Message status"+qbCustomObjectFields.get("Status"));

                        String fromUser = (String) qbCustomObjectFields.get("fromUsername");
                        huayuMessageMetaData.setFromUser(fromUser);
                        huayuMessageMetaData.setToUser((String) qbCustomObjectFields.get("toUsername"));
                        huayuMessageMetaData.setToUserId(qbCustomObject.getUserId());
                        // The phone number comes back as a list, and only its first entry is kept.
                        List<String> phoneNumberList = (ArrayList<String>) qbCustomObjectFields.get("toPhoneNumber");
                        if (phoneNumberList != null && !phoneNumberList.isEmpty())
                            huayuMessageMetaData.setToPhoneNumber(phoneNumberList.get(0));
                        // Numeric fields arrive as strings and are parsed here. A missing or
                        // non-numeric value throws NumberFormatException, which the catch below,
                        // being for QBResponseException only, does not handle.
                        huayuMessageMetaData.setSecondsAllowed(Integer.parseInt((String) qbCustomObjectFields.get("secondsAllowed")));
                        huayuMessageMetaData.setPuzzleId(Integer.parseInt((String) qbCustomObjectFields.get("puzzleId")));
                        int statusOrdinal = Integer.parseInt((String) qbCustomObjectFields.get("status"));
                        // The ordinal written by the sender is mapped back to a status. This only
                        // works while both apps share the same MessageStatus order.
                        MessageStatus messageStatus = MessageStatus.values()[statusOrdinal];
                        huayuMessageMetaData.setMessageStatus(messageStatus);
                        huayuMessageMetaData.setImageQuickBloxId((String) qbCustomObjectFields.get("blobUID"));
                        // Millisecond strings are turned back into the local date-time string
                        // form, the reverse of getDateTimeInMilliSecond.
                        huayuMessageMetaData.setTimeCreated(DateTimeUtil.convertTimeToStr(Long.parseLong((String) qbCustomObjectFields.get("timeCreated"))));
                        huayuMessageMetaData.setTimeOfLastStatusUpdate(DateTimeUtil.convertTimeToStr(Long.parseLong((String) qbCustomObjectFields.get("timeOfLastStatusUpdate"))));
                        String messageText = (String) qbCustomObjectFields.get("text");
                        if (!TextUtils.isEmpty(messageText))
                            huayuMessageMetaData.setMessageText(messageText);
                        else
                            huayuMessageMetaData.setMessageText("");
                        // The stored row is marked as received, not sent, and never as a try-me
                        // game.
                        huayuMessageMetaData.setMessageSend(false);
                        huayuMessageMetaData.setMessageReceived(true);
                        huayuMessageMetaData.setTryMeGame(false);
                        // Messages from blocked senders are not stored. Because the watermark
                        // comes only from stored messages, such an object can be fetched again on
                        // a later run and dropped again.
                        if (!isUserBlocked(fromUser)) {
                            DatabaseHandler databaseHandler = new DatabaseHandler(getBaseContext());
                            databaseHandler.addHuayuMessage(huayuMessageMetaData);
                        }
                    }
                } catch (QBResponseException e) {
                    Log.e(TAG, e.getLocalizedMessage(), e);
                }

                // The second fetch brings back results for messages this user sent. Its watermark
                // is the sent message returned by getSolvedOrFailedSendMessage.
                HuayuMessageMetaData lastSolvedOrFailedMessage = databaseHandler.getSolvedOrFailedSendMessage();
                QBRequestGetBuilder solvedOrFailedRequestBuilder = new QBRequestGetBuilder();
                solvedOrFailedRequestBuilder.eq("fromUsername", tagUserName);
                // The or condition matches either outcome, so both successes and failures come
                // back in one query.
                solvedOrFailedRequestBuilder.or("status", MessageStatus.SolveFailed.ordinal(), MessageStatus.SolveSucceeded.ordinal());
                if (lastSolvedOrFailedMessage != null && lastSolvedOrFailedMessage.getTimeCreated() != null && !TextUtils.isEmpty(lastSolvedOrFailedMessage.getTimeCreated())) {
                    Log.d(TAG, "Found latest solved/failed notification");
                    solvedOrFailedRequestBuilder.gt("timeCreated", DateTimeUtil.getDateTimeInMilliSecond(lastSolvedOrFailedMessage.getTimeCreated()));
                }

                try {
                    ArrayList<QBCustomObject> qbCustomObjects = QBCustomObjects.getObjects("MessageMetadata", solvedOrFailedRequestBuilder, new Bundle());
                    for (QBCustomObject qbCustomObject : qbCustomObjects) {
                        Log.d(TAG, "quickblox message retrieved");
                        HashMap<String, Object> qbCustomObjectFields = qbCustomObject.getFields();
                        Log.d(TAG,"To User Name" + qbCustomObjectFields.get("toUserName"));
                        Log.d(TAG,"Message status"+qbCustomObjectFields.get("Status"));
                        String fromUser = (String) qbCustomObjectFields.get("fromUsername");
                        String toUser = (String) qbCustomObjectFields.get("toUsername");
                        int statusOrdinal = Integer.parseInt((String) qbCustomObjectFields.get("status"));
                        MessageStatus solvedOrFailedMessageStatus = MessageStatus.values()[statusOrdinal];
                        String imageBlobUid = (String) qbCustomObjectFields.get("blobUID");
                        DatabaseHandler databaseHandler = new DatabaseHandler(getBaseContext());
                        // The local sent row is located by sender, recipient and blob uid. These
                        // are the same values this service wrote when it published the message,
                        // and the blob uid tells apart several messages between the same pair.
                        databaseHandler.updateSolvedOrFailedMessage(fromUser, toUser, imageBlobUid, solvedOrFailedMessageStatus);

                    }
                } catch (QBResponseException e) {
                    Log.e(TAG, e.getLocalizedMessage(), e);
                }

            }
        }

    }


    // Looks the sender up among the contacts marked as blocked
    private boolean isUserBlocked(String userName){
        // Contacts data rows are searched for one whose custom mimetype matches, whose
        // Phone.NUMBER column (data1) equals the username, and whose DATA2 holds the BLOCKED name.
        Cursor cursor = null;
        String huayuUserName = null;
        Log.d(TAG, "Inside getuserbyname contactId: " + userName);
        cursor = getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.NUMBER + "=? AND " +
                        ContactsContract.Data.MIMETYPE + "= ? AND " +
                        ContactsContract.Data.DATA2 + "=?",
                new String[]{String.valueOf(userName), "vnd.android.cursor.item/com.selnelia.huayumessenger",
                        ContactStatus.BLOCKED.name()},
                null);
        // A null cursor leaves huayuUserName null, so the user counts as not blocked.
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // Only the first matching row is read, since one match is enough.
                    huayuUserName = cursor.getString(0);
                    // The column names are only written to the log.
                    for(String columnName: cursor.getColumnNames()){
                        Log.d(TAG, "Inside getuserbyname column name: " + columnName );
                    }
                }
            } finally {
                cursor.close();
            }
        }
        Log.d(TAG, "Inside getuserbyname huayuUserName: " + huayuUserName );
        // The result is true only when a matching row held a non-empty value. No row, or an empty
        // value, means not blocked.
        return !TextUtils.isEmpty(huayuUserName);
    }
}
