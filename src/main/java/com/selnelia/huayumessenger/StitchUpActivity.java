package com.selnelia.huayumessenger;

import android.content.Context;
import android.content.Intent;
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

/**
 * Hosts the StitchUp Corona game for one received message and reports its outcome back to the
 * message database.
 */
public class StitchUpActivity extends ActionBarActivity {

	public final static String GAME_COMPLETED = "Game Completed";
	public static final String GAME_FAILED = "Game Failed";
	public final static String MESSAGE = "message";
	public static final String CORONA = "Corona";
	public static final String TRY_IT_OUT_GAME_ENDED = "Try It Out Game Ended";
	private static final String TRY_IT_OUT_GAME = "tryItOutGame";
	public static final String BACK_TO_HOME_SCREEN = "Back to Home Screen";
	public static final String IS_A_TRY_ME_GAME = "isATryMeGame";
	public static final String TRY_ME_GAME = "tryMeGame";
	public static final String IMAGE_QUICKBLOX_ID = "imageQuickbloxId";
	public static final String NOT_TRY_ME_GAME = "notTryMeGame";
	public static final String GET_READY = "Get Ready...";
	
	public static class StitchUpFragment extends Fragment {
				
		/**
		 * The public no-argument constructor lets the framework recreate the fragment, so game
		 * settings arrive through the setters instead.
		 */
		public StitchUpFragment(){
			
		}
		
		CoronaView coronaView;
		int puzzleId = 0;
		int id = 0;
		int secondsAllowed = 0;
		String messageText = null;
		String fromUser = null;
		MessageStatus messageStatus;
		DatabaseHandler databaseHandler = null;	
		String tryItOut = null;
		String tryMeGame = null;
		String notTryMeGame = null;
		String imageAbsolutePath = null;
		Boolean isATryMeGame;
		String imageQuickbloxId = null;
		
		@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
	        
	        coronaView = (CoronaView) rootView.findViewById(R.id.view_outer);
	        coronaView.init("StitchUpGame/");
	        
	        return rootView;
	    }
		
		@Override
	    public void onResume() {
	        super.onResume();
	        coronaView.resume();
	        databaseHandler = new DatabaseHandler(getActivity().getBaseContext());

	        coronaView.setCoronaEventListener(new CoronaView.CoronaEventListener() {
	            @Override
	            public Object onReceivedCoronaEvent(CoronaView view, Hashtable<Object, Object> event) {
	               
	            	// String.valueOf turns a missing "message" entry into the text "null". That
	            	// matches none of the checks below, so such an event only gets a "null
	            	// response" reply.
	            	String gameCompleteMessage = String.valueOf(event.get("message"));	            	
	            	Log.i(CORONA,gameCompleteMessage);
	            	
	            	// This branch does not return early, but the later checks cannot match "Game
	            	// Failed", so the reply is the same as in PairsActivity.
	            	if(gameCompleteMessage.equals(GAME_FAILED)){
						databaseHandler.updateReceivedMessageByStatus(getHuayuMessageId(), MessageStatus.SolveFailed, true);
						// This is the same file the success branch records:
						// Pictures/HuayuMessengerApp/<imageQuickbloxId>.png. Deleting only when it
						// exists means a missing file is not an error.
						File file = new File (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),"HuayuMessengerApp/"+getImageQuickbloxId()+".png");  						 
						if(file.exists())
						{
							file.delete();
						}
						
						// Without a try-me text the player goes to the ad screen first. With one,
						// the player goes straight to the inbox.
						if(getTryMeGame() == null){
							Intent intentAdScreens = new Intent(getActivity(), InterstitialAdsActivity.class);
							startActivity(intentAdScreens);
						}
						else{
							Intent inBoxActivity = new Intent(getActivity(), InOutBoxActivity.class);
							startActivity(inBoxActivity);
						}
					}
					if(gameCompleteMessage.equals(GAME_COMPLETED)){
		            	
						File huayuImageFile = new File (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),"HuayuMessengerApp/"+getImageQuickbloxId()+".png");
						// The path is stored whether or not the file exists. Marking the activity
						// completed is what lets the back button leave afterwards.
						databaseHandler.updateReceivedMessageByStatusAndImage(getHuayuMessageId(), MessageStatus.SolveSucceeded, true,huayuImageFile.getAbsolutePath());
						((StitchUpActivity) getActivity()).setGameIsCompleted(true);
					}
					if(gameCompleteMessage.equals(TRY_IT_OUT_GAME_ENDED)){
						getActivity().finish();
					}
					
					return(event.get(MESSAGE) + " response"); //how we communicate back to Corona
	            }
	        });
	        
	        
	        // Hashtable throws NullPointerException on a null value, so messageText must be set
	        // and optional values are put only when non-null. A null fromUser still yields
	        // "From:null".
	        Hashtable<Object, Object> coronaEvent = new Hashtable<Object, Object>();
			coronaEvent.put("timeLimit", secondsAllowed); // This is an Int
			coronaEvent.put("messageText", messageText); // This is a String
			coronaEvent.put("messageFrom","From:" + fromUser); // This is a String
			coronaEvent.put("difficultyLevel",puzzleId); // This is an Int - the puzzle id
			coronaEvent.put("isATryMeGame",getIsATryMeGame()); // This is a boolean.
			
			if(imageAbsolutePath != null){
				coronaEvent.put("imageAbsolutePath",imageAbsolutePath); // This is an absolute path String
			}
			
			if(getTryItOut() != null){
				// The constant's value equals the key, so this sends the same flag PairsActivity
				// sends as a literal.
				coronaEvent.put("tryItOutGame",TRY_IT_OUT_GAME); // This is a String flag marking a try it out game.
			}
			
			// Each step up in puzzle id shortens the minimum delay by 100 ms and the maximum by
			// 200 ms, and adds two columns. Puzzle 11 uses 500 to 1800 ms with 6 columns, 12 uses
			// 400 to 1600 with 8, and 13 uses 300 to 1400 with 10. Other ids send none of these
			// keys and no "name".
			if(getPuzzleId() == 11){				
				// This is the default text. A try-me or not-try-me text replaces it below, in that
				// order of preference, and a try-it-out game keeps it.
				coronaEvent.put("gameText",GET_READY); // This is a string
				coronaEvent.put("minimumColumnMovementTime", 500); // This is an Int, the minimum time in milliseconds between column movements.
				coronaEvent.put("maximumColumnMovementTime", 1800); // This is an Int, the maximum time in milliseconds between column movements.
				coronaEvent.put("columnsToAdd", 6); // This is an int i.e. how many columns are added.
				if(getTryMeGame() != null){
					coronaEvent.put("gameText",getTryMeGame());
				} else if(getNotTryMeGame() != null){
					coronaEvent.put("gameText",getNotTryMeGame()); // This is a string
				} else if(getTryItOut() != null){
					// This overwrites any imageAbsolutePath put above. It drops the first seven
					// characters of the stored "ImageUri", so a shorter value throws
					// StringIndexOutOfBoundsException.
					coronaEvent.put("imageAbsolutePath",getActivity().getBaseContext().getSharedPreferences("HuayuMessagePreference", Context.MODE_PRIVATE).getString("ImageUri", "").substring(7)); // This is an absolute path String
				}
				
				coronaEvent.put("name","stitchUpEvent"); // This is a string i.e. the specific Corona event being sent
			}
			
			if(getPuzzleId() == 12){				
				coronaEvent.put("gameText",GET_READY); // This is a string
				coronaEvent.put("minimumColumnMovementTime", 400); // This is an Int, the minimum time in milliseconds between column movements.
				coronaEvent.put("maximumColumnMovementTime", 1600); // This is an Int, the maximum time in milliseconds between column movements.
				coronaEvent.put("columnsToAdd", 8); // This is an int i.e. how many columns are added.
				if(getTryMeGame() != null){
					coronaEvent.put("gameText",getTryMeGame());
				} else if(getNotTryMeGame() != null){
					coronaEvent.put("gameText",getNotTryMeGame()); // This is a string
				} else if(getTryItOut() != null){
					coronaEvent.put("imageAbsolutePath",getActivity().getBaseContext().getSharedPreferences("HuayuMessagePreference", Context.MODE_PRIVATE).getString("ImageUri", "").substring(7)); // This is an absolute path String
				}
				
				coronaEvent.put("name","stitchUpEvent"); // This is a string i.e. the specific Corona event being sent
			}
			
			if(getPuzzleId() == 13){					
				coronaEvent.put("gameText",GET_READY); // This is a string
				coronaEvent.put("minimumColumnMovementTime", 300); // This is an Int, the minimum time in milliseconds between column movements.
				coronaEvent.put("maximumColumnMovementTime", 1400); // This is an Int, the maximum time in milliseconds between column movements.
				coronaEvent.put("columnsToAdd", 10); // This is an int i.e. how many columns are added.
				if(getTryMeGame() != null){
					coronaEvent.put("gameText",getTryMeGame());
				} else if(getNotTryMeGame() != null){
					coronaEvent.put("gameText",getNotTryMeGame()); // This is a string
				} else if(getTryItOut() != null){
					coronaEvent.put("imageAbsolutePath",getActivity().getBaseContext().getSharedPreferences("HuayuMessagePreference", Context.MODE_PRIVATE).getString("ImageUri", "").substring(7)); // This is an absolute path String
				}
				
				coronaEvent.put("name","stitchUpEvent"); // This is a string i.e. the specific Corona event being sent
			}
	       
			// onResume runs on every return to the fragment, so the listener is reset and this
			// start event is sent again each time.
			coronaView.sendEvent(coronaEvent);
	    }
	        
	 
	    @Override
	    public void onPause() {
	        super.onPause();
	 
	        // The Corona view is paused, resumed and destroyed in step with this fragment's
	        // lifecycle.
	        coronaView.pause();
	    }
	    
	    @Override
	    public void onDestroy() {
	        super.onDestroy();
	 
	        coronaView.destroy();
	    }
	    
	    public int getPuzzleId() {
			return puzzleId;
		}

		public void setPuzzleId(int puzzleId) {
			this.puzzleId = puzzleId;
		}
	    
	    public void setId(int id){
			this.id = id;
		}

		public void setSecondsAllowed(int secondsAllowed){
			this.secondsAllowed = secondsAllowed;
		}

		public void setMessageText(String messageText){
			this.messageText = messageText;
		}
		
		public void setFromUser(String fromUser){
			this.fromUser = fromUser;
		}
		
		/**
		 * Fragment.getId() is the framework's own id, so the message id stored by setId is read
		 * here.
		 */
		public int getHuayuMessageId() {
			return id;
		}

		public void setMessageStatus(MessageStatus messageStatus){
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
		
		public Boolean getIsATryMeGame() {
			return isATryMeGame;
		}

		public void setIsATryMeGame(Boolean isATryMeGame) {
			this.isATryMeGame = isATryMeGame;
		}
	 
	}
	
	private boolean gameIsCompleted;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stitch_up);
		Bundle extras = getIntent().getExtras();
		int puzzleId = extras.getInt("puzzleId");
		int huayuMessageId = extras.getInt("ID");
		int secondsAllowed = extras.getInt("secondsAllowed");
		String messageText = extras.getString("messageText");
		String fromUser = extras.getString("fromUser");
		int intMessageStatus = extras.getInt("messageStatus");
		// The extra is a MessageStatus ordinal. A missing extra reads as 0, the first constant,
		// and an out-of-range value throws.
		MessageStatus messageStatus = MessageStatus.values()[intMessageStatus];
		String imageAbsolutePath = extras.getString("imageAbsolutePath");
		String tryItOut = extras.getString(TRY_IT_OUT_GAME);
		String tryMeGame = extras.getString(TRY_ME_GAME);
		String notTryMeGame = extras.getString(NOT_TRY_ME_GAME);
		String imageQuickbloxId = extras.getString(IMAGE_QUICKBLOX_ID);
		// getBoolean yields false when the extra is absent, so the fragment never receives null
		// here.
		Boolean isATryMeGame = extras.getBoolean(IS_A_TRY_ME_GAME);
		
		getSupportActionBar().hide();
		
		// On recreation the fragment manager restores the existing fragment, so a new one is added
		// only on first creation; the restored one lost the fields set below, so they are set on
		// it again.
		StitchUpFragment stitchUpFragment = (StitchUpFragment) getSupportFragmentManager().findFragmentById(R.id.container);
		if(savedInstanceState == null || stitchUpFragment != null){
			if(stitchUpFragment == null){stitchUpFragment = new StitchUpFragment();}
			stitchUpFragment.setPuzzleId(puzzleId);
			stitchUpFragment.setSecondsAllowed(secondsAllowed);
			stitchUpFragment.setMessageText(messageText);
			stitchUpFragment.setFromUser(fromUser);
			stitchUpFragment.setId(huayuMessageId);
			stitchUpFragment.setMessageStatus(messageStatus);
			stitchUpFragment.setImageAbsolutePath(imageAbsolutePath);
			stitchUpFragment.setImageQuickbloxId(imageQuickbloxId);
			stitchUpFragment.setIsATryMeGame(isATryMeGame);
			if(tryItOut != null){stitchUpFragment.setTryItOut(tryItOut);}
			if(tryMeGame != null){stitchUpFragment.setTryMeGame(tryMeGame);}
			if(notTryMeGame != null){stitchUpFragment.setNotTryMeGame(notTryMeGame);}
			if(savedInstanceState == null){getSupportFragmentManager().beginTransaction().add(R.id.container, stitchUpFragment).commit();}
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_stitch_up, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
    public void onBackPressed() {
            // Back is ignored unless the game was launched as a try-it-out game or has been
            // completed.
            Bundle extras = getIntent().getExtras();
    		String tryItOut = extras.getString(TRY_IT_OUT_GAME);
    		if (tryItOut != null){
    			super.onBackPressed();
    		}
    		
    		if(getGameIsCompleted()){
    			super.onBackPressed();
    		}
    }
	
	public boolean getGameIsCompleted() {
		return gameIsCompleted;
	}

	public void setGameIsCompleted(boolean gameIsCompleted) {
		this.gameIsCompleted = gameIsCompleted;
	}

}
