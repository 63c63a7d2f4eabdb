/*
 * Handles each incoming GCM push by first pulling message records from QuickBlox and then posting
 * a notification that opens InOutBoxActivity. The download logs in with the credentials and tag
 * username stored in the "HuayuMessagePreference" shared preferences. It then runs two queries
 * against the "MessageMetadata" custom objects, both limited to records created after the newest
 * matching local row. The first query inserts incoming ImageUploaded messages addressed to this
 * user, skipping senders marked blocked in the contacts provider. The second updates the local
 * status of messages this user sent that the receiver has solved or failed.
 */
package com.selnelia.huayumessenger.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.quickblox.auth.QBAuth;
import com.quickblox.core.QBSettings;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.customobjects.QBCustomObjects;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;
import com.selnelia.huayumessenger.CompletedGameActivity;
import com.selnelia.huayumessenger.R;
import com.selnelia.huayumessenger.activity.InOutBoxActivity;
import com.selnelia.huayumessenger.dbhandler.DatabaseHandler;
import com.selnelia.huayumessenger.definitions.ContactStatus;
import com.selnelia.huayumessenger.domain.HuayuMessageMetaData;
import com.selnelia.huayumessenger.domain.MessageStatus;
import com.selnelia.huayumessenger.util.DateTimeUtil;
import com.selnelia.huayumessenger.util.HexUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class HuayuGcmListenerService extends GcmListenerService {

    private static final String TAG = HuayuGcmListenerService.class.getSimpleName();

    /**
     * Built once in the constructor and used only to read the newest stored messages; inserts and
     * updates go through fresh handlers built from getBaseContext().
     */
    private DatabaseHandler databaseHandler;

    public HuayuGcmListenerService() {
        databaseHandler = new DatabaseHandler(this);
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");
        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message);

        downLoadPushNotificationData();

        sendNotification(message);
    }

    /**
     * Create and show a simple notification containing the received GCM message.
     *
     * @param message GCM message received.
     */
    private void sendNotification(String message) {

        // CLEAR_TOP brings an existing InOutBoxActivity to the top instead of stacking a new copy.
        // FLAG_ONE_SHOT lets the pending intent be used only once.
        Intent intent = new Intent(this, InOutBoxActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.logo)
                .setContentTitle("GCM Message")
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // A fixed id of 0 means each new push replaces the previous notification rather than
        // adding another.
        notificationManager.notify(0, notificationBuilder.build());
    }

    public void downLoadPushNotificationData()
    {

        Log.d(TAG,"Marlow : Inside downLoadPushNotificationData start "+DateTimeUtil.getDateTime());
        SharedPreferences huayuSharedPreferences = getSharedPreferences("HuayuMessagePreference",MODE_PRIVATE);

        // Missing preferences default to empty strings, and the login still goes ahead with them.
        String  huayuUser = huayuSharedPreferences.getString("huayu-user","");
        String  huayuPassword = huayuSharedPreferences.getString("huayu-password", "");
        String  huayuTagUserName = huayuSharedPreferences.getString("huayu-tag-username", "");

        // The SDK must be configured before createSession and signIn below.
        QBSettings.getInstance().fastConfigInit("YOUR_QUICKBLOX_APP_ID",
                HexUtil.decode(CompletedGameActivity.getQuickBloxAk()),
                HexUtil.decode(CompletedGameActivity.getQuickBloxAs()));
        QBUser huayuMessengerUser = new QBUser(huayuUser,huayuPassword);
        try {
            // A failed session is only logged, and sign-in is still attempted.
            QBAuth.createSession(huayuMessengerUser);
        } catch (QBResponseException e) {
            Log.d(TAG,"Session Failed : Username"+huayuMessengerUser.getLogin(),e);
            e.printStackTrace();
        }
        QBUser user=null;
        try {
            // On failure user stays null, which skips both downloads below.
            user  = QBUsers.signIn(huayuMessengerUser);
        } catch (QBResponseException e) {
            Log.d(TAG,"Sign In failed"+huayuMessengerUser.getLogin(),e);

        }
        if(user!=null) {
            // Downloading the messages for ImageUploaded status
            HuayuMessageMetaData latestReceivedMessage=databaseHandler.getLatestReceivedMessageByStatus(MessageStatus.ImageUploaded);
            QBRequestGetBuilder builder = new QBRequestGetBuilder();
            builder.eq("toUsername", huayuTagUserName);
            // Status is matched by enum ordinal, so MessageStatus's declaration order must match
            // the server's numbering.
            builder.eq("status", MessageStatus.ImageUploaded.ordinal());

            // Without a stored message or a non-empty time, no bound is added and every matching
            // record is fetched. With one, gt keeps only strictly newer records. For example, a
            // local time that converts to 1000 ms matches server rows with timeCreated 1001 and
            // above.
            if(latestReceivedMessage!=null&& null != latestReceivedMessage.getTimeCreated())
            {
                if(!TextUtils.isEmpty(latestReceivedMessage.getTimeCreated())) {
                    Log.d(TAG, "Found latest push notification");
                    builder.gt("timeCreated",DateTimeUtil.getDateTimeInMilliSecond(latestReceivedMessage.getTimeCreated()));
                }
            }

            try {
                ArrayList<QBCustomObject> resultObjects = QBCustomObjects.getObjects("MessageMetadata", builder, new Bundle());
                for(QBCustomObject qbCustomObject : resultObjects) {
                    Log.d(TAG,"quickblox message retrieved");
                    HashMap<String,Object> qbCustomObjectFields = qbCustomObject.getFields();
                    HuayuMessageMetaData huayuMessageMetaData = new HuayuMessageMetaData();
                    Log.d(TAG,"To User Name" + qbCustomObjectFields.get("toUserName"));
                    Log.d(TAG,"Message status" + qbCustomObjectFields.get("Status"));
                    String fromUsername = (String) qbCustomObjectFields.get("fromUsername");
                    huayuMessageMetaData.setFromUser(fromUsername);
                    huayuMessageMetaData.setToUser((String) qbCustomObjectFields.get("toUsername"));
                    huayuMessageMetaData.setToUserId(qbCustomObject.getUserId());
                    // When several phone numbers are stored, only the first is kept.
                    ArrayList<String> phoneNumbers = ((ArrayList<String>) qbCustomObjectFields.get("toPhoneNumber"));
                   if(phoneNumbers!=null && !phoneNumbers.isEmpty())
                    huayuMessageMetaData.setToPhoneNumber(phoneNumbers.get(0));
                    // Numeric fields arrive as strings. A missing or non-numeric value throws
                    // NumberFormatException, which the QBResponseException handler does not catch.
                    huayuMessageMetaData.setSecondsAllowed(Integer.parseInt((String) qbCustomObjectFields.get("secondsAllowed")));
                    huayuMessageMetaData.setPuzzleId(Integer.parseInt((String) qbCustomObjectFields.get("puzzleId")));
                    //Get an enum key from a int value
                    int statusId = Integer.parseInt((String) qbCustomObjectFields.get("status"));
                    // Converts the ordinal back to the enum. A value outside the enum's range
                    // throws ArrayIndexOutOfBoundsException.
                    MessageStatus messageStatus = MessageStatus.values()[statusId];
                    huayuMessageMetaData.setMessageStatus(messageStatus);
                    huayuMessageMetaData.setImageQuickBloxId((String) qbCustomObjectFields.get("blobUID"));
                    // Server times are epoch milliseconds and are stored locally as strings.
                    // getDateTimeInMilliSecond turns them back into milliseconds for the next
                    // query's bound.
                    huayuMessageMetaData.setTimeCreated(DateTimeUtil.convertTimeToStr(Long.parseLong((String) qbCustomObjectFields.get("timeCreated"))));
                    huayuMessageMetaData.setTimeOfLastStatusUpdate(DateTimeUtil.convertTimeToStr(Long.parseLong((String) qbCustomObjectFields.get("timeOfLastStatusUpdate"))));
                    String messageTextFromServer=  (String) qbCustomObjectFields.get("text");
                    // A null or empty text is stored as "", so the column never holds null from
                    // this path.
                    if(!TextUtils.isEmpty(messageTextFromServer)) {
                        huayuMessageMetaData.setMessageText(messageTextFromServer);
                    }
                    else
                    {
                        huayuMessageMetaData.setMessageText("");
                    }

                    // Marks the row as incoming mail rather than a sent message or a try-me game.
                    huayuMessageMetaData.setMessageSend(false);
                    huayuMessageMetaData.setMessageReceived(true);
                    huayuMessageMetaData.setTryMeGame(false);
                    //add received message to DB if it is not in block account
                    if(!isUserBlocked(fromUsername)) {
                        new DatabaseHandler(getBaseContext()).addHuayuMessage(huayuMessageMetaData);
                    }
                }
            } catch (QBResponseException e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }

            // Downloading the messages
            HuayuMessageMetaData lastSolvedOrFailedMessage=databaseHandler.getSolvedOrFailedSendMessage();

            QBRequestGetBuilder solvedOrFailedRequestBuilder = new QBRequestGetBuilder();
            solvedOrFailedRequestBuilder.eq("fromUsername", huayuTagUserName);
            // Matches messages this user sent whose status the receiver has moved to SolveFailed
            // or SolveSucceeded.
            solvedOrFailedRequestBuilder.or("status", MessageStatus.SolveFailed.ordinal(), MessageStatus.SolveSucceeded.ordinal());

            // Same incremental bound as above, taken from the latest locally stored solved or
            // failed sent message that is older than every sent message still waiting for its
            // answer.
            if(lastSolvedOrFailedMessage!=null&& null != lastSolvedOrFailedMessage.getTimeCreated())
            {
                if(!TextUtils.isEmpty(lastSolvedOrFailedMessage.getTimeCreated())) {
                    Log.d(TAG, "Found latest solved/failed notification");
                    solvedOrFailedRequestBuilder.gt("timeCreated",DateTimeUtil.getDateTimeInMilliSecond(lastSolvedOrFailedMessage.getTimeCreated()));
                }
            }
            try{
                ArrayList<QBCustomObject> resultObjects = QBCustomObjects.getObjects("MessageMetadata", solvedOrFailedRequestBuilder, new Bundle());
                for(QBCustomObject qbCustomObject : resultObjects) {
                    Log.d(TAG,"quickblox message retrieved");
                    HashMap<String,Object> qbCustomObjectFields = qbCustomObject.getFields();

                    Log.d(TAG,"To User Name" + qbCustomObjectFields.get("toUserName"));
                    Log.d(TAG,"Message status" + qbCustomObjectFields.get("Status"));
                    String fromUsername = (String) qbCustomObjectFields.get("fromUsername");
                    String toUsername = (String) qbCustomObjectFields.get("toUsername");
                    //Get an enum key from a int value
                    int statusId = Integer.parseInt((String) qbCustomObjectFields.get("status"));
                    MessageStatus messageStatusValue = MessageStatus.values()[statusId];
                   // The sender, the receiver and this blob id together identify the local row
                   // whose status is updated.
                   String imageBlob=(String) qbCustomObjectFields.get("blobUID");
                    //Update the status in the DB
                    DatabaseHandler databaseHandler = new DatabaseHandler(getBaseContext());

                    // Only the status of an existing local row changes here; no new message is
                    // inserted.
                    databaseHandler.updateSolvedOrFailedMessage(fromUsername, toUsername,imageBlob, messageStatusValue);

                }
            } catch (QBResponseException e) {
                // A query failure is logged and ends the download without retrying.
                Log.e(TAG, e.getLocalizedMessage(), e);
            }

        }
        Log.i(TAG, " Marlow Receiving event new-push-event with data: ");
        Log.d(TAG,"Marlow : Inside downLoadPushNotificationData end "+DateTimeUtil.getDateTime());
    }

    /**
     * Treats a sender as blocked when a contacts data row has a display name equal to userName,
     * the app's own mimetype, and a given name equal to "BLOCKED". A null userName is passed to
     * the query as the text "null".
     */
    private boolean isUserBlocked(String userName) {
        Log.d(TAG,"Inside getuserbyname contactId: "+userName);
        String huayuUserName = null;
        Cursor cursor  = this.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME}, ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME + "=? AND " + ContactsContract.CommonDataKinds.StructuredName.MIMETYPE + "= ? AND " + ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME + "=?",
                new String[]{String.valueOf(userName), "vnd.android.cursor.item/com.selnelia.huayumessenger", ContactStatus.BLOCKED.name()}, null);
        try {
            // Only the first match is read, and the column-name loop only logs.
            if (cursor != null && cursor.moveToFirst())
            {
                huayuUserName = cursor.getString(0);
                String[] columnNames = cursor.getColumnNames();
                for(String colName: columnNames)
                {
                    Log.d(TAG, "Inside getuserbyname column name: " + colName);
                }
            }

        }
        finally
        {
            // The cursor is closed in finally even if reading it throws.
            if (cursor != null)cursor.close();
        }
        Log.d(TAG, "Inside getuserbyname huayuUserName: " + huayuUserName);
        // Returns true only when a matching row has a non-empty display name.
        return ((!TextUtils.isEmpty(huayuUserName)) ? true:false);

    }

}
