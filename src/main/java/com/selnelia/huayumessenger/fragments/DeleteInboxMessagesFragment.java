package com.selnelia.huayumessenger.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.quickblox.auth.QBAuth;
import com.quickblox.auth.model.QBSession;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.QBSettings;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.customobjects.QBCustomObjects;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.users.model.QBUser;
import com.selnelia.huayumessenger.R;
import com.selnelia.huayumessenger.activity.InOutBoxActivity;
import com.selnelia.huayumessenger.dbhandler.DatabaseHandler;
import com.selnelia.huayumessenger.domain.HuayuMessageMetaData;
import com.selnelia.huayumessenger.domain.MessageStatus;
import com.selnelia.huayumessenger.util.HexUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.selnelia.huayumessenger.definitions.Consts.APP_ID;
import static com.selnelia.huayumessenger.definitions.Consts.CLASS_NAME;
import static com.selnelia.huayumessenger.definitions.Consts.QUICKBLOX_CUSTOM_BLOB_UID;
import static com.selnelia.huayumessenger.definitions.Consts.QUICKBLOX_CUSTOM_FROMUSER_NAME;
import static com.selnelia.huayumessenger.definitions.Consts.QUICKBLOX_CUSTOM_STATUS;
import static com.selnelia.huayumessenger.definitions.Consts.QUICKBLOX_CUSTOM_TOUSER_NAME;

/**
 * The class of fragment for deleting a message after being shown
 */
public class DeleteInboxMessagesFragment extends DialogFragment {

    /**
     * Log tag for this fragment. QuickBlox errors are only written here and are never shown to the
     * user.
     */
    private static final String TAG = DeleteInboxMessagesFragment.class.getSimpleName();

    static {
        // The four native getters below need this library loaded before first use. If it is
        // missing, class initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("huayu-jni");
    }

    private DatabaseHandler databaseHandler = null;

    /**
     * Public argument key, so a host can put the image id into the arguments Bundle together with
     * ID.
     */
    public static final String IMAGE_QUICKBLOX_ID = "imageQuickbloxId";

    private static final String ID = "ID";
    private DeleteMessagesDialogListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){

        Bundle arguments = getArguments();
        // getArguments() is used without a null check, so arguments must be set. A missing ID
        // reads as 0.
        final int messageId = arguments.getInt(ID);
        final String imageQuickbloxId = arguments.getString(IMAGE_QUICKBLOX_ID);
        // A new handler is built each time the dialog is created. The positive click uses it for
        // both the lookup and the delete.
        databaseHandler = new DatabaseHandler(this.getActivity().getBaseContext());

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        //Include view from fragment_delete_inbox_messages
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_delete_inbox_messages, null);

        // Pass null as the parent view because its going in the dialog layout
        builder.setView(view);

        // Title and message text use #716D76, the same colour set on both buttons below.
        builder.setTitle(Html.fromHtml(
                "<font color='#716D76'>Delete this message?</font>"));

        builder.setMessage(Html.fromHtml(
                "<font color='#716D76'>Do you want to permanently delete this message?"+ " " +
                        "This operation cannot be undone</font>"))

                .setNegativeButton(R.string.no_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog

                    }
                })
                //Yes Button: Delete contact from the inbox messages
                .setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
                    // The row is read before deleteMessage removes it, because the remote query
                    // needs its from user, to user and image id. The QuickBlox work is
                    // asynchronous. The local delete, host callback, file step and refresh run at
                    // once and do not wait for it.
                    public void onClick(DialogInterface dialog, int id) {
                        //Look up the message so its remote metadata can be removed
                        final HuayuMessageMetaData huayuMessageMetaData = databaseHandler.getMessagesById(messageId);
                        // QuickBlox is configured on every click with APP_ID as a string. The key
                        // and secret come from the native library and pass through HexUtil.decode
                        // first.
                        QBSettings.getInstance().fastConfigInit(String.valueOf(APP_ID),
                                HexUtil.decode(getQuickBloxAk()),
                                HexUtil.decode(getQuickBloxAs()));

                        // create a user object
                        //
                        QBUser user = new QBUser(HexUtil.decode(getQuickBloxUrn()),
                                HexUtil.decode(getQuickBloxUrp()));

                        // authenticate user
                        //
                        QBAuth.createSession(user, new QBEntityCallback<QBSession>() {

                            @Override
                            public void onSuccess(QBSession session, Bundle args) {
                                // The lookup matches on from user, to user and blob id, which must
                                // equal the values stored when the metadata was uploaded.
                                QBRequestGetBuilder requestBuilder = new QBRequestGetBuilder();
                                requestBuilder.eq(QUICKBLOX_CUSTOM_FROMUSER_NAME,
                                        huayuMessageMetaData.getFromUser());
                                requestBuilder.eq(QUICKBLOX_CUSTOM_TOUSER_NAME,
                                        huayuMessageMetaData.getToUser());
                                requestBuilder.eq(QUICKBLOX_CUSTOM_BLOB_UID,
                                        huayuMessageMetaData.getImageQuickBloxId());
                                // Status is stored and compared by enum ordinal, so the order of
                                // MessageStatus constants is part of the remote data.
                                requestBuilder.or(QUICKBLOX_CUSTOM_STATUS,
                                        MessageStatus.ImageUploaded.ordinal());

                                QBCustomObjects.getObjects(CLASS_NAME, requestBuilder, new QBEntityCallback<ArrayList<QBCustomObject>>() {
                                    @Override
                                    public void onSuccess(ArrayList<QBCustomObject> customObjects, Bundle params) {
                                        // A null or empty result deletes nothing remotely. With
                                        // several matches, only the first one is deleted.
                                        if (customObjects != null && customObjects.size() > 0) {
                                            QBCustomObject customObject = customObjects.get(0);

                                            QBCustomObjects.deleteObject(customObject, new QBEntityCallback<QBCustomObject>() {
                                                @Override
                                                public void onSuccess(QBCustomObject customObject, Bundle args) {

                                                }

                                                @Override
                                                public void onSuccess() {

                                                }

                                                @Override
                                                public void onError(List<String> errors) {
                                                    // Delete errors are only logged. The local row has
                                                    // already been removed by then.
                                                    for (String error : errors) {
                                                        Log.d(TAG, error);
                                                    }
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onSuccess() {

                                    }

                                    @Override
                                    public void onError(List<String> errors) {
                                        for (String error : errors) {
                                            Log.d(TAG, error);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError(List<String> errors) {
                                for (String error : errors) {
                                    Log.d(TAG, error);
                                }
                            }
                        });

                        // This runs straight after createSession is started, not inside any
                        // callback. The local row goes even if the remote lookup or delete fails.
                        databaseHandler.deleteMessage(messageId);
                        // Send the positive button event back to the host activity
                        mListener.onDeleteMessagesDialogPositiveClick(DeleteInboxMessagesFragment.this);
                        //Check if the image is in the gallery
                        File imageFile = new File(Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES), "HuayuMessengerApp/" + imageQuickbloxId + ".png");
                        //if in the gallery then delete
                        if (imageFile.exists()) {
                            imageFile.delete();
                        }
                        //Refresh after delete
                        try {
                            // This blocks the click handler for 500 ms before the inbox screen is
                            // restarted. An interrupt is only printed.
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // The list is refreshed by starting a new InOutBoxActivity, not by
                        // updating the current one.
                        Intent refresh = new Intent(getActivity().getBaseContext(), InOutBoxActivity.class);
                        startActivity(refresh);
                    }
                });

        AlertDialog dialog = builder.create();

        //Dialog appearing
        dialog.show();

        // AlertDialog buttons exist only after show(), so the colours must be set after that call.
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // rgb(113,109,118) is #716D76 (0x71, 0x6D, 0x76), matching the title and message colour.
        positiveButton.setTextColor(Color.rgb(113,109,118));

        Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        negativeButton.setTextColor(Color.rgb(113,109,118));
        return dialog;
    }
    /**
     * Android recreates fragments through this no-argument constructor on restore, so it must stay
     * public and empty.
     */
    public DeleteInboxMessagesFragment() {
        // Required empty public constructor
    }

    /**
     * The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it.
     */
    public interface DeleteMessagesDialogListener {
        void onDeleteMessagesDialogPositiveClick(DialogFragment dialog);
    }
    // Override the Fragment.onAttach() method to instantiate the DeleteMessagesDialogListener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the DeleteMessagesDialogListener so we can send events to the host
            mListener = (DeleteMessagesDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement DeleteMessagesDialogListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached activity is not kept. Any later positive click would then have
        // no listener.
        mListener = null;
    }

    /**
     * These four supply the QuickBlox key, secret, user name and password. Each is passed through
     * HexUtil.decode before use.
     */
    public native String getQuickBloxAk();
    public native String getQuickBloxAs();
    public native String getQuickBloxUrn();
    public native String getQuickBloxUrp();

}
