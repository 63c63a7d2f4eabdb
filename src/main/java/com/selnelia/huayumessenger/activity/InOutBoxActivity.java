package com.selnelia.huayumessenger.activity;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.selnelia.huayumessenger.ChangePasswordActivity;
import com.selnelia.huayumessenger.R;
import com.selnelia.huayumessenger.fragments.DeleteInboxMessagesFragment;
import com.selnelia.huayumessenger.service.HuayuUserNameSyncIntentService;

/**
 * The in/out box: sent messages (OutboxFragment) above received ones (InboxFragment).
 */
public class InOutBoxActivity extends ActionBarActivity implements DeleteInboxMessagesFragment.DeleteMessagesDialogListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_out_box);

        // Looks up which contacts have an account, so their user names are known
        startService(new Intent(this, HuayuUserNameSyncIntentService.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_in_out_box, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_change_password) {
            startActivity(new Intent(this, ChangePasswordActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The dialog opens a fresh in/out box itself, so this one only has to go.
     */
    @Override
    public void onDeleteMessagesDialogPositiveClick(DialogFragment dialog) {
        finish();
    }
}
