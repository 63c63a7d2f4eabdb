/*
 * Runs a Breakout game inside a Corona view for one received message, then records the outcome.
 * onCreate copies the launching intent's extras into a BreakoutFragment. The fragment's onResume
 * sends them to the Lua side as one Hashtable event, including a brick grid chosen by puzzle id 5
 * to 8. Lua replies with events whose "message" text drives database status updates, image
 * deletion, navigation or finishing. The activity's gameIsCompleted flag, set by the fragment when
 * the game is completed, and the tryItOutGame extra together decide whether Back leaves the
 * screen.
 */
package com.selnelia.huayumessenger;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.ansca.corona.CoronaView;
import com.selnelia.huayumessenger.activity.InOutBoxActivity;
import com.selnelia.huayumessenger.dbhandler.DatabaseHandler;
import com.selnelia.huayumessenger.domain.MessageStatus;

import java.io.File;
import java.util.Hashtable;

public class MainActivity extends ActionBarActivity {
	
	/**
	 * Log tag used for every message received from Lua.
	 */
	public static final String CORONA = "Corona";
	
	public static final String MESSAGE = "message";
	
	public static final String GET_READY = "Get Ready...";
	
	/**
	 * The text of this constant and the two after it must match exactly the "message" values the
	 * Lua side sends back.
	 */
	public static final String GAME_COMPLETED = "Game Completed";
	
	public static final String GAME_FAILED = "Game Failed";
	
	public static final String TRY_IT_OUT_GAME_ENDED = "Try It Out Game Ended";
	
	public static final String BACK_TO_HOME_SCREEN = "Back to Home Screen";
	
	/**
	 * Used both as an intent extra name and as a key in the event sent to Lua.
	 */
	public static final String IS_A_TRY_ME_GAME = "isATryMeGame";
	
	public static final String NOT_TRY_ME_GAME = "notTryMeGame";
	
	public static final String TRY_ME_GAME = "tryMeGame";
	
	/**
	 * Sent to Lua as the value for "tryItOutGame", whatever text the intent extra held.
	 */
	private static final String TRY_IT_OUT_GAME = "tryItOutGame";
	
	public static final String IMAGE_QUICKBLOX_ID = "imageQuickbloxId";
	
	/**
	 * Starts false and becomes true only when the fragment receives the completed-game event;
	 * onBackPressed reads it.
	 */
	private boolean gameIsCompleted;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		Intent passedIntent = getIntent();
		Bundle extrasBundle = passedIntent.getExtras();
		
		// Bundle.getInt yields 0 for a missing key, so absent numeric extras arrive as 0.
		int puzzleId = extrasBundle.getInt("puzzleId");
		int id = extrasBundle.getInt("ID");
		int secondsAllowed = extrasBundle.getInt("secondsAllowed");
		String messageText = extrasBundle.getString("messageText");
		String fromUser = extrasBundle.getString("fromUser");
		int ordinal = extrasBundle.getInt("messageStatus");
		// The status travels as an enum ordinal, so the sender must use the same MessageStatus
		// constant order; a missing extra gives ordinal 0, the first constant.
		MessageStatus messageStatus = MessageStatus.values()[ordinal];
		String imageAbsolutePath = extrasBundle.getString("imageAbsolutePath");
		String tryItOutGame = extrasBundle.getString("tryItOutGame");
		String tryMeGame = extrasBundle.getString("tryMeGame");
		String notTryMeGame = extrasBundle.getString("notTryMeGame");
		String imageQuickbloxId = extrasBundle.getString("imageQuickbloxId");
		// getBoolean yields false for a missing key; the value is boxed into a Boolean here.
		Boolean isATryMeGame = extrasBundle.getBoolean("isATryMeGame");
		
		getSupportActionBar().hide();
		
		// The fragment is added only on first creation. On recreation the fragment manager
		// restores the existing one, so adding again would stack a second game; the restored one
		// lost the fields set below, so they are set on it again.
		BreakoutFragment breakoutFragment = (BreakoutFragment) getSupportFragmentManager()
				.findFragmentById(R.id.container);
		if (savedInstanceState == null || breakoutFragment != null) {

			if (breakoutFragment == null)
				breakoutFragment = new BreakoutFragment();
			
			breakoutFragment.setPuzzleId(puzzleId);
			breakoutFragment.setSecondsAllowed(secondsAllowed);
			breakoutFragment.setMessageText(messageText);
			breakoutFragment.setFromUser(fromUser);
			breakoutFragment.setId(id);
			breakoutFragment.setMessageStatus(messageStatus);
			breakoutFragment.setImageAbsolutePath(imageAbsolutePath);
			breakoutFragment.setImageQuickbloxId(imageQuickbloxId);
			breakoutFragment.setIsATryMeGame(isATryMeGame);
			
			// Each mode string is copied only when present, so the fragment's field keeps its null
			// default otherwise, and null is how later code tells the modes apart.
			if(tryItOutGame != null) {
				
				breakoutFragment.setTryItOut(tryItOutGame);
				
			}
			
			if(tryMeGame != null) {
				
				breakoutFragment.setTryMeGame(tryMeGame);
				
			}
			
			if(notTryMeGame != null) {
				
				breakoutFragment.setNotTryMeGame(notTryMeGame);
				
			}
			
			if (savedInstanceState == null)
				getSupportFragmentManager().beginTransaction().add(R.id.container, 
						breakoutFragment).commit();
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		////////////////////////////////////////////////////////////
		// Handle action bar item clicks here. The action bar will automatically 
		// handle clicks on the Home/Up button, so long as you specify a parent 
		// activity in AndroidManifest.xml.
		//////////////////////////////////////////////////////////////
		
		int id = item.getItemId();
		
		if (id == R.id.action_settings) {
			
			return true;
			
		}
		
		return super.onOptionsItemSelected(item);
		
	}
	
	@Override
	public void onBackPressed() {
	
		// Back is ignored unless this is a try-it-out game or the game has been completed.
		Intent passedIntent = getIntent();
		Bundle extrasBundle = passedIntent.getExtras();
		
		String tryItOut = extrasBundle.getString("tryItOutGame");
		
		if(tryItOut != null) {
			
			super.onBackPressed();
			
		}
		
		if(getGameIsCompleted()) {
			
			super.onBackPressed();
			
		}
		
	}

	public boolean getGameIsCompleted() {
		return gameIsCompleted;
	}

	public void setGameIsCompleted(boolean gameIsCompleted) {
		this.gameIsCompleted = gameIsCompleted;
	}

	////////////////////////////////////////////////////////////////
	// To prevent memory leaks, it is important that the Corona Views are
	// destroyed when your activity or fragment is destroyed. See the onPause()
	// and onDestroy() methods.
	////////////////////////////////////////////////////////////////
		
	/**
	 * Fragment hosting the Breakout game in a Corona view.
	 */
	public static class BreakoutFragment extends Fragment {

		/**
		 * Assigned in onCreateView; onResume, onPause and onDestroy all use it, so they rely on
		 * the view having been created first.
		 */
		CoronaView coronaView;
		int puzzleId = 0;
		int id = 0;
		int secondsAllowed = 0;
		String messageText = null;
		String fromUser = null;
		/**
		 * Rebuilt on every onResume and used by the Lua event listener to record results.
		 */
		DatabaseHandler databaseHandler = null;
		MessageStatus messageStatus;
		/**
		 * These three strings select the game mode; for puzzles 5 to 8 the first non-null in the
		 * order tryMeGame, notTryMeGame, tryItOut supplies the game text.
		 */
		String tryItOut = null;
		String tryMeGame = null;
		String notTryMeGame = null;
		String imageAbsolutePath = null;
		Boolean isATryMeGame;

		String imageQuickbloxId = null;
			
		public BreakoutFragment() {
		}
		
		////////////////////////////////////////
		// initialize all your views in here //
		//////////////////////////////////////
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, 
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_main, 
				container, false);
			
			// The layout must contain a CoronaView with id view_outer, or this cast fails.
			coronaView = (CoronaView) rootView.findViewById(R.id.view_outer);
			////////////////////////////////////////////////////
			// Initialize each Corona View with project paths //
			//////////////////////////////////////////////////
			coronaView.init("Breakout/");

			return rootView;
			
		}
			
		////////////////////////////////////////////////////////
		// resume all your views here and send messages to Lua //
		//////////////////////////////////////////////////////
		@Override
		public void onResume() {
			
			super.onResume();
			// The Corona view is resumed before the listener is registered and the setup event is
			// sent below.
			coronaView.resume();
			
			databaseHandler = new DatabaseHandler(getActivity().
					getBaseContext());
				
			/////////////////////////////////////////////////////////////////
			// You can register event listeners from Corona to your views //
			///////////////////////////////////////////////////////////////
			coronaView.setCoronaEventListener(new CoronaView.CoronaEventListener() {
				
				@Override
				public Object onReceivedCoronaEvent(CoronaView view, 
						Hashtable<Object, Object> event) {
					
					// Message sent from Lua
					String message = String.valueOf(event.get("message")); 
					
					// String.valueOf turns a missing "message" key into the text "null", so the
					// equals checks below never receive a null reference.
					Log.i(CORONA, message);
					
					 
					
					// Variables necessary for saving image data
		    		String imagePath = "HuayuMessengerApp/";
		    		// Path is Pictures/HuayuMessengerApp/<imageQuickbloxId>.png in public external
		    		// storage; for id "42" the name is "42.png".
		    		File imageFile = new File(
		    				Environment.getExternalStoragePublicDirectory(
		    						Environment.DIRECTORY_PICTURES),
		    						imagePath + getImageQuickbloxId() + ".png");
		    		 
		    		// On failure, the message is marked SolveFailed in the database and the stored
		    		// image is removed before the next screen opens.
		    		if(message.equals(GAME_FAILED)) {
		    		
			    		/////////////////////////////////////////////
			    		// Update Databases to communicate failure //
			    		///////////////////////////////////////////
						databaseHandler.
							updateReceivedMessageByStatus(
								getHuayuMessageId(),
								MessageStatus.SolveFailed, true);
		    			
		    			// Deletes the image file if it exists.
		    			if(imageFile.exists()){
		    				
		    			    imageFile.delete();
		    			    
		    			}

		    			if(getTryMeGame() == null) {
		    				
		    				/////////////////////////////////////////////////////////
			    			// If the game solve wasn't a try me game start ads activity //
			    			//////////////////////////////////////////////////////////
		    				Intent backToInterstitialAds = new Intent(getActivity(), 
		    						InterstitialAdsActivity.class);
		    				startActivity(backToInterstitialAds);
		    				
		    			} else {
		    				
		    				/////////////////////////////////////////////////////////
			    			// If the game solve was a try me game go back to the inbox //
			    			//////////////////////////////////////////////////////////
		    				Intent backToInboxActivity = new Intent(getActivity(), 
		    						InOutBoxActivity.class);
		    				startActivity(backToInboxActivity);
		    				
		    			}
		    			
		    		} else if(message.equals(GAME_COMPLETED)) {
		    			
		    			// This is the same path as imageFile. It is recorded with the SolveSucceeded
		    			// status.
		    			File solvedImageFile = new File(
	    				Environment.getExternalStoragePublicDirectory(
	    						Environment.DIRECTORY_PICTURES),
	    						imagePath + getImageQuickbloxId() + ".png");
		    			
		    			// On success, the message is marked SolveSucceeded with the image's
		    			// absolute path, and the host activity's completed flag is then set, which
		    			// lets onBackPressed leave the screen.
		    			databaseHandler.updateReceivedMessageByStatusAndImage(
		    					getHuayuMessageId(), 
		    					MessageStatus.SolveSucceeded, true,
		    					solvedImageFile.getAbsolutePath());
		    			
		    			((MainActivity)getActivity()).setGameIsCompleted(true);
		    			
		    		} else if(message.equals(TRY_IT_OUT_GAME_ENDED)) {
		    			
		    			// Ending a try-it-out game closes the host activity, with no database
		    			// change.
		    			getActivity().finish();
		    			
		    		}
						
					// This return value goes back to Lua as the reply, for example "Game Completed
					// response".
					return (event.get("message") + " response");
					
				}

			}); 
			
			//////////////////////////////////////////////////////////////////////////
			// Once you setup your Corona CoronaView Instances you can send messages //
			/////////////////////////////////////////////////////////////////////////
			Hashtable<Object, Object> event = new Hashtable<Object, Object>();
			// These keys are read by the Lua game, so renaming any of them breaks the game's
			// setup.
			event.put("timeLimit", secondsAllowed);
			event.put("messageText", messageText);
			// The sender name is prefixed, so fromUser "Li" is shown as "From:Li".
			event.put("messageFrom", "From:" + fromUser);
			event.put("difficultyLevel", puzzleId);
			event.put(IS_A_TRY_ME_GAME, getIsATryMeGame());
			
			if(imageAbsolutePath != null) {
				
				event.put("imageAbsolutePath", imageAbsolutePath);
				
			}
			
			if(getTryItOut() != null) {
				
				// Sends the fixed constant, not the extra's text; Lua only needs to know the key
				// is present.
				event.put("tryItOutGame", TRY_IT_OUT_GAME);
				
			}
			
			/////////////////////////////////////////////////////////////////////////////////////
			// For each Breakout level send its brick layout (Key, Value) pairs to Corona //
			////////////////////////////////////////////////////////////////////////////////
			if(getPuzzleId() == 5) {
				
				// Puzzle 5 uses a 3 by 3 grid of bricks 110 wide and 100 high. Puzzle ids other
				// than 5 to 8 send no gameText, no layout and no "name" key.
				if(getTryMeGame() != null) {
					
					event.put("gameText", getTryMeGame());
					
				} else if(getNotTryMeGame() != null) {
					
					event.put("gameText", getNotTryMeGame());
					
				} else if(getTryItOut() != null) {
					
					// A try-it-out game takes its picture from the saved "ImageUri" preference
					// instead of an intent extra.
					SharedPreferences sharedPrefs = getActivity().getBaseContext().
							getSharedPreferences("HuayuMessagePreference",Context.MODE_PRIVATE);
					
					String myPictureUri = sharedPrefs.getString("ImageUri", "");
					// Drops a seven-character prefix from the stored URI so that Lua receives a
					// plain file path.
					myPictureUri = myPictureUri.substring(7);
					
					// Hashtable.put replaces any imageAbsolutePath added earlier from the intent.
					event.put("imageAbsolutePath", myPictureUri);
					event.put("gameText", GET_READY);
					
				}
				
				// Layout values are sent as strings, not numbers.
				event.put("brickPlacementCoordinate", "50");
				event.put("ybrickCoordinate", "20");
				event.put("brickWidth", "110");
				event.put("brickHeight", "100");
				event.put("numberOfBricksInRow", "3");
				event.put("numberOfBricksInColumn", "3");
				event.put("name", "breakoutEvent");
				
			}
			
			// Puzzle 6 uses a 4 by 4 grid of bricks 90 wide and 80 high; the text and image
			// selection repeats puzzle 5's.
			if(getPuzzleId() == 6) {
				
				if(getTryMeGame() != null) {
					
					event.put("gameText", getTryMeGame());
					
				} else if(getNotTryMeGame() != null) {
					
					event.put("gameText", getNotTryMeGame());
					
				} else if(getTryItOut() != null) {
					
					SharedPreferences sharedPrefs = getActivity().getBaseContext().
							getSharedPreferences("HuayuMessagePreference",Context.MODE_PRIVATE);
					
					String myPictureUri = sharedPrefs.getString("ImageUri", "");
					myPictureUri = myPictureUri.substring(7);
					
					event.put("imageAbsolutePath", myPictureUri);
					event.put("gameText", GET_READY);
					
				}
			
				event.put("brickPlacementCoordinate", "40");
				event.put("ybrickCoordinate", "10");
				event.put("brickWidth", "90");
				event.put("brickHeight", "80");
				event.put("numberOfBricksInRow", "4");
				event.put("numberOfBricksInColumn", "4");
				event.put("name", "breakoutEvent");
				
			}
			
			// Puzzle 7 uses a 5 by 5 grid of 65 by 65 bricks.
			if(getPuzzleId() == 7) {
				
				if(getTryMeGame() != null) {
					
					event.put("gameText", getTryMeGame());
					
				} else if(getNotTryMeGame() != null) {
					
					event.put("gameText", getNotTryMeGame());
					
				} else if(getTryItOut() != null) {
					
					SharedPreferences sharedPrefs = getActivity().getBaseContext().
							getSharedPreferences("HuayuMessagePreference",Context.MODE_PRIVATE);
					
					String myPictureUri = sharedPrefs.getString("ImageUri", "");
					myPictureUri = myPictureUri.substring(7);
					
					event.put("imageAbsolutePath", myPictureUri);
					event.put("gameText", GET_READY);
					
				}
			
				event.put("brickPlacementCoordinate", "30");
				event.put("ybrickCoordinate", "3");
				event.put("brickWidth", "65");
				event.put("brickHeight", "65");
				event.put("numberOfBricksInRow", "5");
				event.put("numberOfBricksInColumn", "5");
				event.put("name", "breakoutEvent");
				
			}
			
			// Puzzle 8 uses a 6 by 6 grid of 55 by 55 bricks, the densest of the four layouts.
			if(getPuzzleId() == 8) {
				
				if(getTryMeGame() != null) {
					
					event.put("gameText", getTryMeGame());
					
				} else if(getNotTryMeGame() != null) {
					
					event.put("gameText", getNotTryMeGame());
					
				} else if(getTryItOut() != null) {
				
					SharedPreferences sharedPrefs = getActivity().getBaseContext().
							getSharedPreferences("HuayuMessagePreference",Context.MODE_PRIVATE);
					
					String myPictureUri = sharedPrefs.getString("ImageUri", "");
					myPictureUri = myPictureUri.substring(7);
					
					event.put("imageAbsolutePath", myPictureUri);
					event.put("gameText", GET_READY);
					
				}
				
				event.put("brickPlacementCoordinate", "25");
				event.put("ybrickCoordinate", "1");
				event.put("brickWidth", "55");
				event.put("brickHeight", "55");
				event.put("numberOfBricksInRow", "6");
				event.put("numberOfBricksInColumn", "6");
				event.put("name", "breakoutEvent");
				
			}
			
			
				// Runs on every resume, so the setup event is sent again whenever the fragment
				// returns to the foreground.
				coronaView.sendEvent(event);
			
		}
		
		///////////////////////////////////////////////
		// Be sure to pause all views when paused //
		/////////////////////////////////////////////
		@Override
		public void onPause() {
			
			super.onPause(); 
			// The Corona view is paused after the fragment's own pause handling.
			coronaView.pause();
			
		}
		
		@Override
		public void onDestroy() {
			
			super.onDestroy(); 
			// The Corona view is released when the fragment is destroyed.
			coronaView.destroy();
			
		}
		

		public int getPuzzleId() {
			return puzzleId;
		}

		public void setPuzzleId(int puzzleId) {
			this.puzzleId = puzzleId;
		}

		public void setId(int id) {
			this.id = id;
		}

		public void setSecondsAllowed(int secondsAllowed) {
			this.secondsAllowed = secondsAllowed;
		}

		public void setMessageText(String messageText) {
			this.messageText = messageText;
		}

		public void setFromUser(String fromUser) {
			this.fromUser = fromUser;
		}

		/**
		 * Returns the "ID" extra, the database key used for both status updates.
		 */
		public int getHuayuMessageId() {
			return id;
		}

		public void setMessageStatus(MessageStatus messageStatus) {
			this.messageStatus = messageStatus;
		}

		public MessageStatus getMessageStatus() {
			return messageStatus;
		}

		public String getTryItOut() {
			return tryItOut;
		}

		public void setTryItOut(String tryItOut) {
			this.tryItOut = tryItOut;
		}

		public String getTryMeGame() {
			return tryMeGame;
		}

		public void setTryMeGame(String tryMeGame) {
			this.tryMeGame = tryMeGame;
		}

		public String getNotTryMeGame() {
			return notTryMeGame;
		}

		public void setNotTryMeGame(String notTryMeGame) {
			this.notTryMeGame = notTryMeGame;
		}

		public void setImageAbsolutePath(String imageAbsolutePath) {
			this.imageAbsolutePath = imageAbsolutePath;
		}

		public String getImageQuickbloxId() {
			return imageQuickbloxId;
		}

		public void setImageQuickbloxId(String imageQuickbloxId) {
			this.imageQuickbloxId = imageQuickbloxId;
		}

		/**
		 * Holds the boxed value of the isATryMeGame extra, which is false when that extra is
		 * absent, and it is sent to Lua under the same key.
		 */
		public Boolean getIsATryMeGame() {
			return isATryMeGame;
		}

		public void setIsATryMeGame(Boolean isATryMeGame) {
			this.isATryMeGame = isATryMeGame;
		}

	}

}
