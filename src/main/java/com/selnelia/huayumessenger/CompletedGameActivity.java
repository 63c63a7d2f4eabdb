/*
 * Shows a finished game message inside a CoronaView fragment, and lets the user delete that
 * message. onCreate reads the message details from the intent extras and passes them to
 * CompletedGameFragment through setters. The fragment's onResume then resumes the view, registers
 * a listener for events coming back from Corona, and sends a "completedGameEvent" map describing
 * the message. When Corona reports "Delete Message", the fragment signs in to QuickBlox and
 * removes the matching MessageMetadata custom object. It then deletes the local database row and
 * opens InOutBoxActivity. The four native getters supply the strings that are passed through
 * HexUtil.decode to configure QuickBlox.
 */
package com.selnelia.huayumessenger;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.ansca.corona.CoronaView;
import com.quickblox.auth.QBAuth;
import com.quickblox.core.QBSettings;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.customobjects.QBCustomObjects;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;
import com.selnelia.huayumessenger.activity.InOutBoxActivity;
import com.selnelia.huayumessenger.dbhandler.DatabaseHandler;
import com.selnelia.huayumessenger.domain.HuayuMessageMetaData;
import com.selnelia.huayumessenger.domain.MessageStatus;
import com.selnelia.huayumessenger.util.HexUtil;

import java.util.ArrayList;
import java.util.Hashtable;

import static com.selnelia.huayumessenger.definitions.Consts.APP_ID;

public class CompletedGameActivity extends ActionBarActivity {

	public static final String MESSAGE = "message";
	public static final String DELETE_MESSAGE = "Delete Message";
	public static final String IS_A_TRY_ME_GAME = "isATryMeGame";

	public static final String BACK_TO_HOME_SCREEN = "Back to Home Screen";
	private static final String TAG = CompletedGameActivity.class
			.getSimpleName();

	static {
		// Runs when the class is first initialised, before any of the native getters below can be
		// called; ChangePasswordActivity calls them statically, which triggers this loading first.
		System.loadLibrary("huayu-jni");
	}

	/**
	 * All message fields are filled in by the activity's setters, not from fragment arguments, so
	 * they must be set before onResume uses them.
	 */
	public static class CompletedGameFragment extends Fragment {

		/**
		 * The local message id, used both to look the message up and to delete it; 0 if never set.
		 */
		int id = 0;
		String messageText = null;
		String fromUser = null;
		String imageAbsolutePath = null;
		CoronaView coronaView;
		MessageStatus messageStatus;
		String inboxOrOutbox;
		/**
		 * Unboxed when onResume builds the event map; the activity always sets it from getBoolean,
		 * which gives false when the extra is absent.
		 */
		Boolean isATryMeGame;

		private DatabaseHandler databaseHandler = null;

		/**
		 * Sent to Corona only when isATryMeGame is true.
		 */
		int puzzleId = 0;

		public CompletedGameFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_main, container,
					false);

			coronaView = (CoronaView) rootView
					.findViewById(R.id.view_outer);
			coronaView.init("CompletedGame/");

			return rootView;
		}

		@Override
		public void onResume() {
			super.onResume();
			// The view is resumed before an event is sent to it.
			coronaView.resume();

			// A new handler is created on every resume; the delete path below depends on this
			// field.
			databaseHandler = new DatabaseHandler(getActivity().getBaseContext());

			// Replaces any listener from a previous resume, so only one is active.
			coronaView
					.setCoronaEventListener(new CoronaView.CoronaEventListener() {

						@Override
						public Object onReceivedCoronaEvent(CoronaView view,
								Hashtable<Object, Object> params) {

							// String.valueOf turns a missing key into "null", so events without a
							// message never match and never throw here.
							if (String.valueOf(params.get(MESSAGE)).equals(
									DELETE_MESSAGE)) {

								// If delete is clicked then
								// Delete the message from the Local database
								// and the Custom object data for the message
								// from Quickblox
								HuayuMessageMetaData huayuMessageMetaData = databaseHandler
										.getMessagesById(getHuayuMessageId());
								// QuickBlox
								QBSettings.getInstance().fastConfigInit(
										String.valueOf(APP_ID),
										HexUtil.decode(CompletedGameActivity
												.getQuickBloxAk()),
										HexUtil.decode(CompletedGameActivity
												.getQuickBloxAs()));

								QBUser qbUser = new QBUser(HexUtil
										.decode(CompletedGameActivity
												.getQuickBloxUrn()), HexUtil
										.decode(CompletedGameActivity
												.getQuickBloxUrp()));

								// Session Creation
								try {
									// A failed session is only logged; whether anything gets
									// deleted is decided by the sign-in result below.
									QBAuth.createSession(qbUser);
								} catch (QBResponseException e1) {
									Log.d(TAG, "Session Failed : Username"
											+ qbUser.getLogin(), e1);
									e1.printStackTrace();
								}

								QBUser resultUser = null;
								try {
									resultUser = QBUsers.signIn(qbUser);
								} catch (QBResponseException exception) {
									Log.d(TAG,
											"Sign In failed"
													+ qbUser.getLogin(),
											exception);
								}

								// If sign-in failed, neither the remote object nor the local row
								// is deleted, and the screen stays open.
								if (resultUser != null) {

									// 1. Delete the Custom object for the
									// message
									QBRequestGetBuilder requestBuilder = new QBRequestGetBuilder();
									// All four fields must match. The status is compared by enum
									// ordinal, so reordering MessageStatus changes which value is
									// matched.
									requestBuilder.eq("fromUsername",
											huayuMessageMetaData.getFromUser());
									requestBuilder.eq("toUsername",
											huayuMessageMetaData.getToUser());
									requestBuilder.eq("blobUID",
											huayuMessageMetaData
													.getImageQuickBloxId());
									requestBuilder.eq("status",
											MessageStatus.ImageUploaded
													.ordinal());

									try {

										ArrayList<QBCustomObject> myCustomObjects = QBCustomObjects
												.getObjects("MessageMetadata",
														requestBuilder,
														new Bundle());

										// Only the first match is deleted; when nothing matches,
										// the remote step is skipped and the local delete still
										// runs.
										if (myCustomObjects != null
												&& myCustomObjects.size() > 0) {
											String customObjectId = myCustomObjects
													.get(0)
													.getCustomObjectId();

											QBCustomObjects
													.deleteObject(
															"MessageMetadata",
															customObjectId);
										}

									} catch (QBResponseException e) {
										// A remote failure is only printed; the local row is still
										// deleted afterwards.
										e.printStackTrace();
									}

									// 2. Delete the Message from the local
									// database
									databaseHandler
											.deleteMessage(getHuayuMessageId());

									// 3. Proceed To in Out Activity
									Intent inoutBoxActivity = new Intent(
											getActivity(),
											InOutBoxActivity.class);
									startActivity(inoutBoxActivity);

								}

							}

							// this is the return value to Corona API
							return params.get(MESSAGE) + " response";
						}
					});

			// Map to be sent into the Corona event when the game screen
			// appears
			Hashtable<Object, Object> completedGameEventMap = new Hashtable<Object, Object>();
			completedGameEventMap.put("messageText", messageText);
			// For example, a fromUser of "li" is sent as "From:li"; a null sender becomes
			// "From:null".
			completedGameEventMap.put("messageFrom", "From:" + fromUser);
			if (imageAbsolutePath != null)
				completedGameEventMap
						.put("imageAbsolutePath", imageAbsolutePath);

			completedGameEventMap.put(IS_A_TRY_ME_GAME, getIsATryMeGame());

			if (getIsATryMeGame())
				completedGameEventMap.put("puzzleId", getPuzzleId());

			// The "inboxOrOutbox" key is present only for "inbox"; any other value leaves it out
			// of the map.
			if (getInboxOrOutbox().equals("inbox"))
				completedGameEventMap.put("inboxOrOutbox", "inbox");

			// "name" identifies the event to the Corona side.
			completedGameEventMap.put("name", "completedGameEvent");

			// Send the completedGameEvent into the Corona code
			coronaView.sendEvent(completedGameEventMap);
		}

		/**
		 * Pause Corona View, to be called when Activity is paused
		 */
		@Override
		public void onPause() {
			super.onPause();
			// Pairs with coronaView.resume() in onResume.
			coronaView.pause();
		}

		/**
		 * Destroy Corona View when the fragment is destroyed
		 */
		@Override
		public void onDestroy() {
			super.onDestroy();
			coronaView.destroy();
		}

		public void setId(int id) {
			this.id = id;
		}

		public void setMessageText(String messageText) {
			this.messageText = messageText;
		}

		public void setFromUser(String fromUser) {
			this.fromUser = fromUser;
		}

		public int getHuayuMessageId() {
			return id;
		}

		public void setMessageStatus(MessageStatus messageStatus) {
			this.messageStatus = messageStatus;
		}

		public MessageStatus getMessageStatus() {
			return this.messageStatus;
		}

		public String getInboxOrOutbox() {
			return inboxOrOutbox;
		}

		public void setInboxOrOutbox(String inboxOrOutbox) {
			this.inboxOrOutbox = inboxOrOutbox;
		}

		public void setImageAbsolutePath(String imageAbsolutePath) {
			this.imageAbsolutePath = imageAbsolutePath;
		}

		public Boolean getIsATryMeGame() {
			return isATryMeGame;
		}

		public void setIsATryMeGame(Boolean isATryMeGame) {
			this.isATryMeGame = isATryMeGame;
		}

		public int getPuzzleId() {
			return puzzleId;
		}

		public void setPuzzleId(int puzzleId) {
			this.puzzleId = puzzleId;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_completed_game);

		Bundle completedGameActivityData = getIntent().getExtras();
		int id = completedGameActivityData.getInt("ID");
		String messageText = completedGameActivityData.getString("messageText");
		String fromUser = completedGameActivityData.getString("fromUser");
		int status = completedGameActivityData.getInt("messageStatus");
		// The stored number indexes MessageStatus.values(); a value outside that range throws
		// ArrayIndexOutOfBoundsException. A missing extra reads as 0, the first constant.
		MessageStatus messageStatus = MessageStatus.values()[status];

		String inboxOrOutbox = completedGameActivityData
				.getString("inboxOrOutbox");

		String imageAbsolutePath = completedGameActivityData
				.getString("imageAbsolutePath");

		Boolean isATryMeGame = completedGameActivityData.getBoolean("isATryMeGame");
		// getInt yields 0 when the extra is absent.
		int puzzleId = completedGameActivityData.getInt("puzzleId");

		getSupportActionBar().hide();

		// On recreation the fragment manager restores the fragment without the fields set below,
		// so they are set on it again; a new one is added only on first creation.
		CompletedGameFragment completedGameFragment = (CompletedGameFragment) getSupportFragmentManager()
				.findFragmentById(R.id.container);
		if (savedInstanceState == null || completedGameFragment != null) {
			if (completedGameFragment == null)
				completedGameFragment = new CompletedGameFragment();
			completedGameFragment.setMessageText(messageText);
			completedGameFragment.setFromUser(fromUser);
			completedGameFragment.setId(id);
			completedGameFragment.setMessageStatus(messageStatus);
			completedGameFragment.setInboxOrOutbox(inboxOrOutbox);
			completedGameFragment.setImageAbsolutePath(imageAbsolutePath);
			completedGameFragment.setIsATryMeGame(isATryMeGame);
			completedGameFragment.setPuzzleId(puzzleId);
			if (savedInstanceState == null)
				getSupportFragmentManager().beginTransaction()
						.add(R.id.container, completedGameFragment).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_completed_game, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings item is consumed without any action.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Implemented in the huayu-jni library; every caller passes the result through HexUtil.decode
	 * before use.
	 */
	public static native String getQuickBloxAk();

	public static native String getQuickBloxAs();

	public static native String getQuickBloxUrn();

	public static native String getQuickBloxUrp();

}
