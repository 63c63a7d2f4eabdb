/*
 * Holds the app's shared constants as interface fields, so each one is implicitly public static
 * final and can be statically imported. The groups are push notification texts, message states as
 * text, SharedPreferences file and key names, and the custom object class and field names used in
 * remote queries. No logic lives here, but the values are matched as exact strings wherever they
 * are used, so changing one changes which stored preference or remote field is read.
 */
package com.selnelia.huayumessenger.definitions;

public interface Consts {
    String PROJECT_NUMBER = "YOUR_GCM_PROJECT_NUMBER";

    String GCM_SEND_ERROR = "Send error: ";
    String GCM_DELETED_MESSAGE = "Deleted messages on server: ";
    String GCM_RECEIVED = "Received: ";

    String GCM_IN_MESSAGE = "You got a response message on Huayu!";
    String GCM_OUT_MESSAGE = "You have been sent a new message on Huayu!";
    String GCM_NOTIFICATION = "New Huayu Message";


    String REGISTRATION_COMPLETE = "registrationComplete";
    String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    String GCM_INTENT_SERVICE = "GcmIntentService";

    /**
     * The delete dialog turns this into text with String.valueOf before passing it to
     * QBSettings.fastConfigInit.
     */
    int APP_ID = 6526;

    String HUAYU_PHONENUMBER = "huayu-phonenumber";
    String HUAYU_PASSWORD = "huayu-password";
    String HUAYU_USER = "huayu-user";

    String HUAYU_USER_ID = "huayu-username-id";
    String HUAYU_TAG_USERNAME = "huayu-tag-username";
    String TEMP_HUAYU_PASSWORD = "temp-huayu-password";
    String TEMP_HUAYU_PHONENUMBER = "temp-huayu-phonenumber";

    /**
     * ImageSelectionFragment opens the HUAYU_MESSAGE_PREFERENCE file in private mode and reads its
     * IMAGE_URI key.
     */
    String ACCOUNT_SETTINGS_PREFERENCE = "AccountSettingsPreference";
    String HUAYU_MESSAGE_PREFERENCE = "HuayuMessagePreference";

    String ACCOUNT_SETTINGS_NAVIGATION_DRAWER = "AccountSettingsNavigationDrawer";

    String MIMETYPE_HUAYU = "vnd.android.cursor.item/com.selnelia.huayumessenger";

    String STATUS_DONE = "Done";
    String STATUS_IN_PROCESS = "In Process";
    String STATUS_NEW = "New";

    String TITLE = "title";
    String STATUS = "status";
    String COMMENTS = "comments";
    String GAME_ID = "gameId";

    /**
     * The delete dialog reads and deletes custom objects of this class, and the QUICKBLOX_CUSTOM_*
     * values below are its field names.
     */
    String CLASS_NAME = "MessageMetadata";

    String QUICKBLOX_CUSTOM_TOUSER_NAME = "toUsername";
    String QUICKBLOX_CUSTOM_FROMUSER_NAME = "fromUsername";
    String QUICKBLOX_CUSTOM_TOPHONE_NUMBER = "toPhoneNumber";
    String QUICKBLOX_CUSTOM_BLOB_UID = "blobUID";
    /**
     * This has the same text as STATUS. The delete dialog compares this field with a MessageStatus
     * ordinal, so ImageUploaded matches the stored value 2.
     */
    String QUICKBLOX_CUSTOM_STATUS = "status";
    String QUICKBLOX_CUSTOM_SECONDS_ALLOWED = "secondsAllowed";
    String QUICKBLOX_CUSTOM_PUZZLE_ID = "puzzleId";
    /**
     * Unlike the camelCase keys around it, this value has a space and capitals, and it is matched
     * exactly as written.
     */
    String QUICKBLOX_CUSTOM_FROMUSER_ID = "User ID";

    String QUICKBLOX_CUSTOM_TIME_CREATED = "timeCreated";
    String QUICKBLOX_CUSTOM_TIMEOFLAST_UPDATED = "timeOfLastStatusUpdate";
    String QUICKBLOX_CUSTOM_TEXT = "text";

    String TRY_ME_PREFERENCE = "TryMePreference";
    String TRY_ME_GAMES = "TryMeGames";
    String EXTRA_MESSAGE = "message";
    String NEW_PUSH_EVENT = "new-push-event";
    String IMAGE_URI = "ImageUri";

    String PHONE_NUMBER_DISPLAY_NAME_MAP = "phoneNumberDisplayNameMap";
    String HUAYU_TEAM = "Huayu Team";

    String HUAYU_TIME = "huayuTime";
    String HUAYU_TEXT_MESSAGE = "huayuTextMessage";
}
