/*
 * Lets a signed-in user change their password, checking the form locally before touching the
 * server. changePasswordChange validates the three fields and compares the current one with the
 * password kept in the "HuayuMessagePreference" shared preferences. Only when every check passes
 * does it start a chain of QuickBlox callbacks: create a session, fetch the user stored under
 * "huayu-username-id", then update that user. The chain only proceeds in that order, and a failure
 * at any step shows the same error dialog. On success the new password replaces the stored one and
 * the inbox screen opens.
 */
package com.selnelia.huayumessenger;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.quickblox.auth.QBAuth;
import com.quickblox.auth.model.QBSession;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.QBSettings;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;
import com.selnelia.huayumessenger.activity.InOutBoxActivity;
import com.selnelia.huayumessenger.util.HexUtil;

import java.util.List;

import static com.selnelia.huayumessenger.definitions.Consts.APP_ID;

public class ChangePasswordActivity extends ActionBarActivity {

	private static final String TAG = ChangePasswordActivity.class
			.getSimpleName();

	/**
	 * One message shared by all three server-side failure points, so the user cannot tell which
	 * step failed; the log lines below tell them apart.
	 */
	private static final String PASSWORD_NOT_CHANGED = "Oops! The password could not be changed. Please try again";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_change_password, menu);
		return true;
	}

	/**
	 * Leaves the screen exactly as the back key would; nothing is validated or saved.
	 */
	public void cancelPasswordChange(View view) {
		onBackPressed();
	}

	public void changePasswordChange(View view) {

		EditText currentPasswordEditText = (EditText) findViewById(R.id.currentPassword);
		EditText newPasswordEditText = (EditText) findViewById(R.id.newPassword);
		EditText repeatNewPasswordEditText = (EditText) findViewById(R.id.repeatNewPassword);

		final String currentPassword = currentPasswordEditText.getText()
				.toString();
		final String newPassword = newPasswordEditText.getText().toString();
		final String repeatNewPassword = repeatNewPasswordEditText.getText()
				.toString();

		// A missing "huayu-password" reads as the empty string; since the current password has at
		// least 8 characters by the time it is compared, the "not valid" message is then always
		// shown. A missing user id reads as 0.
		SharedPreferences huayuMessagePreference = getSharedPreferences(
				"HuayuMessagePreference", Context.MODE_PRIVATE);

		String huayuPassword = huayuMessagePreference.getString(
				"huayu-password", "");
		final int huayuUserId = huayuMessagePreference.getInt(
				"huayu-username-id", 0);

		// Checks run in order and only the first failure is reported: for example, current "abc"
		// with mismatched new passwords shows only the first message. Exactly 8 characters passes
		// the length checks.
		if (currentPassword.length() < 8) {
			createSignUpErrorDialogBox("Oops! Current Password must be at least 8 characters");
		} else if (newPassword.length() < 8) {
			createSignUpErrorDialogBox("Oops! New Password must be at least 8 characters");
		} else if (repeatNewPassword.length() < 8) {
			createSignUpErrorDialogBox("Oops! Repeat Password must be at least 8 characters");
		} else if (!newPassword.equals(repeatNewPassword)) {
			createSignUpErrorDialogBox("Oops! The new passwords you entered do not match");
		} else if (!currentPassword.equals(huayuPassword)) {
			// The entered password must equal the stored one exactly, including case.
			createSignUpErrorDialogBox("Oops! Current Password is not valid");
		} else {

			// QuickBlox
			QBSettings.getInstance().fastConfigInit(String.valueOf(APP_ID),
					HexUtil.decode(CompletedGameActivity.getQuickBloxAk()),
					HexUtil.decode(CompletedGameActivity.getQuickBloxAs()));

			// The session is opened as the fixed user built from the decoded getQuickBloxUrn and
			// getQuickBloxUrp strings, not as the user whose password changes; that user is looked
			// up afterwards by huayuUserId.
			QBUser qbUser = new QBUser(
					HexUtil.decode(CompletedGameActivity.getQuickBloxUrn()),
					HexUtil.decode(CompletedGameActivity.getQuickBloxUrp()));

			// Session Creation
			QBAuth.createSession(qbUser,
					new QBEntityCallbackImpl<QBSession>() {
						// The lookup and update start only inside this callback, after a session
						// exists.
						@Override
						public void onSuccess(QBSession qbSession, Bundle bundle) {

							// Get the QB user
							QBUsers.getUser(huayuUserId,
									new QBEntityCallback<QBUser>() {

										@Override
										public void onSuccess(
												QBUser quickBloxUser,
												Bundle args) {
											// QuickBlox user retrieved now
											// proceed
											quickBloxUser
													.setPassword(newPassword);
											// The update carries both the new password and the
											// password the user typed as the old one.
											quickBloxUser
													.setOldPassword(currentPassword);

											QBUsers.updateUser(
													quickBloxUser,
													new QBEntityCallback<QBUser>() {
														// Store the new
														// password in the
														// Local Shared Prefs

														@Override
														public void onSuccess(
																QBUser quickBloxUserUsed,
																Bundle argsUser) {
															// The local copy changes only after the server
															// accepts the update, so a failed update leaves the
															// old password stored and the next attempt must use
															// it.
															SharedPreferences huayuMessagePreference = getSharedPreferences(
																	"HuayuMessagePreference",
																	Context.MODE_PRIVATE);
															SharedPreferences.Editor editor = huayuMessagePreference
																	.edit();
															editor.putString(
																	"huayu-password",
																	newPassword)
																	.apply();
															editor.commit();

															// Proceed to the
															// inbox screen
															Intent inoutBoxActivity = new Intent(
																	getBaseContext(),
																	InOutBoxActivity.class);
															// This activity is not finished, so it stays beneath
															// the inbox on the back stack.
															startActivity(inoutBoxActivity);
														}

														// This no-argument success path stores the new
														// password too, but does not navigate.
														@Override
														public void onSuccess() {
															SharedPreferences huayuMessagePreference = getSharedPreferences(
																	"HuayuMessagePreference",
																	Context.MODE_PRIVATE);
															SharedPreferences.Editor editor = huayuMessagePreference
																	.edit();
															editor.putString(
																	"huayu-password",
																	newPassword)
																	.apply();
															editor.commit();
														}

														@Override
														public void onError(
																List<String> errors) {
															Log.d(TAG,
																	"Failed to update the password");
															// Runs on update failure; the stored password is
															// left unchanged.
															createSignUpErrorDialogBox(PASSWORD_NOT_CHANGED);

														}
													});

										}

										@Override
										public void onSuccess() {
										}

										@Override
										public void onError(List<String> errors) {
											Log.d(TAG,
													"Failed to retrieve quick blox user");
											createSignUpErrorDialogBox(PASSWORD_NOT_CHANGED);

										}

									});

						}

						@Override
						public void onError(List<String> errors) {
							Log.d(TAG, "Failed to create quick blox session");
							createSignUpErrorDialogBox(PASSWORD_NOT_CHANGED);

						}
					});
		}

	}

	/**
	 * Creates a Sign Up error dialog box
	 */
	private void createSignUpErrorDialogBox(String errorMessage) {
		// Not cancelable, so only OK closes the dialog; OK does nothing beyond dismissing it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The font colour #716D76 is the same colour as the button's rgb(113, 109, 118): 0x71 =
		// 113, 0x6D = 109, 0x76 = 118.
		builder.setMessage(
				Html.fromHtml("<font color='#716D76'>" + errorMessage
						+ "</font>")).setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		AlertDialog alert = builder.create();
		alert.show();

		// The button is fetched after show(), when the dialog's buttons exist.
		Button theButton = alert.getButton(DialogInterface.BUTTON1);
		theButton.setTextColor(Color.rgb(113, 109, 118));

	}

}
