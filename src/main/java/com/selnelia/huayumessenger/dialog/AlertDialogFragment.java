package com.selnelia.huayumessenger.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.selnelia.huayumessenger.R;
import com.selnelia.huayumessenger.activity.InboxImageMsgContactActivity;

/**
 * Yes/No question whose answer goes to the composer's doPositiveClick or doNegativeClick.
 */
public class AlertDialogFragment extends DialogFragment {

    private static final String MESSAGE = "message";

    public static AlertDialogFragment newInstance(String message) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString(MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final InboxImageMsgContactActivity activity = (InboxImageMsgContactActivity) getActivity();
        return new AlertDialog.Builder(activity)
                .setMessage(getArguments().getString(MESSAGE))
                .setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        activity.doPositiveClick();
                    }
                })
                .setNegativeButton(R.string.no_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        activity.doNegativeClick();
                    }
                })
                .create();
    }
}
