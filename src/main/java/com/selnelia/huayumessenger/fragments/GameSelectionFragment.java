/*
 * Lets the user pick one of nine game and difficulty icons and a time limit on a seek bar, and
 * saves both to the private preferences file HuayuMessagePreference. Each icon click goes through
 * setGameClicked, which stores one flag per icon in this fragment's fields, turns the pick into a
 * numeric id with evaluateGameId and saves it under gameId. When the user releases the seek bar,
 * onStopTrackingTouch reads those same flags to choose a difficulty message for the chosen time,
 * then saves the progress under huayuTime. Both kinds of change are also reported as Flurry
 * events.
 */
package com.selnelia.huayumessenger.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.selnelia.huayumessenger.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Acts as its own seek bar listener, so the three SeekBar callbacks below receive every progress
 * change and every touch start and end from the bar wired in onCreateView.
 */
public class GameSelectionFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {

	/**
	 * Status line: onProgressChanged resets it to a prompt, and onStopTrackingTouch replaces it
	 * with the difficulty message for the released value.
	 */
	private TextView textViewAction;
	private SeekBar seekBar;
	/**
	 * Shows the raw seek bar progress while the user drags.
	 */
	private TextView timeAllowedText;
	/**
	 * Parsed with Color.parseColor to tint the selected icon's drawable white.
	 */
	public static final String HUAYU_WHITE = "#FFFFFF";
	/**
	 * One flag per icon. setGameClicked overwrites all nine together, and every call in this class
	 * passes exactly one true, so exactly one flag stays set. The easiest breakout flag starts
	 * true to match the default pick made when the view is built.
	 */
	boolean breakoutIconEasiestClicked = true;
	boolean breakoutIconEasyClicked = false;
	boolean breakoutIconMediumClicked = false;
	boolean breakoutIconHardClicked = false;
	boolean memoryIconEasyClicked = false;
	boolean memoryIconMediumClicked = false;
	boolean stitchUpIconEasyClicked = false;
	boolean stitchUpIconMediumClicked = false;
	boolean stitchUpIconHardClicked = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		View rootView = inflater.inflate(R.layout.games_fragment, container,
				false);

		seekBar = (SeekBar) rootView.findViewById(R.id.seekBar1);
		seekBar.setOnSeekBarChangeListener(this);
		// SRC_IN swaps the progress drawable's colour for the grey rgb(113,109,118) and keeps its
		// shape; the same grey marks the selected icon below.
		seekBar.getProgressDrawable().setColorFilter(Color.rgb(113,109,118), PorterDuff.Mode.SRC_IN);
		timeAllowedText = (TextView) rootView
				.findViewById(R.id.time_allowed_text);
		textViewAction = (TextView) rootView.findViewById(R.id.pick_game_text);

		final ImageView breakoutIconEasiest = (ImageView) rootView
				.findViewById(R.id.breakout_icon_easiest);
		final ImageView breakoutIconEasy = (ImageView) rootView
				.findViewById(R.id.breakout_icon_easy);
		final ImageView breakoutIconMedium = (ImageView) rootView
				.findViewById(R.id.breakout_icon_medium);
		final ImageView breakoutIconHard = (ImageView) rootView
				.findViewById(R.id.breakout_icon_hard);
		final ImageView memoryIconEasy = (ImageView) rootView
				.findViewById(R.id.memory_icon_easy);
		// The medium memory icon is bound to the layout's memory_icon_hard view, and picking it
		// stores id 10.
		final ImageView memoryIconMedium = (ImageView) rootView
				.findViewById(R.id.memory_icon_hard);
		final ImageView stitchUpIconEasy = (ImageView) rootView
				.findViewById(R.id.stitch_up_icon_easy);
		final ImageView stitchUpIconMedium = (ImageView) rootView
				.findViewById(R.id.stitch_up_icon_medium);
		final ImageView stitchUpIconHard = (ImageView) rootView
				.findViewById(R.id.stitch_up_icon_hard);

		// Saves gameId 5 and logs a Changed Challenge event each time the view is created, so the
		// stored pick matches the default highlight even if the user never taps an icon.
		// getActivity() is non-null here because onCreateView runs while the fragment is attached.
		setGameClicked(true, false, false, false, false, false,false,false,false);

		// Initial look of the default pick: only its drawable is tinted grey and it gets no
		// background, unlike the grey background and white tint that a click applies.
		breakoutIconEasiest.getDrawable().setColorFilter(Color.rgb(113,109,118),
				PorterDuff.Mode.SRC_ATOP);
		// Every click handler takes the same three steps. It records the pick, which also saves
		// its id. It strips the background and tint from the other eight icons. Then it gives the
		// clicked icon a grey background and a white tint. Clearing comes first because the
		// previous highlight could be on any of the eight, and skipping one would show two
		// selections. This handler stores id 5.
		breakoutIconEasiest.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				setGameClicked(true, false, false, false, false, false,false,false,false);

				breakoutIconEasy.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				breakoutIconMedium
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				breakoutIconHard
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				memoryIconEasy
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				memoryIconMedium
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				stitchUpIconEasy
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				stitchUpIconMedium
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				stitchUpIconHard
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);

				breakoutIconEasy.getDrawable().clearColorFilter();
				breakoutIconMedium.getDrawable().clearColorFilter();
				breakoutIconHard.getDrawable().clearColorFilter();
				memoryIconEasy.getDrawable().clearColorFilter();
				memoryIconMedium.getDrawable().clearColorFilter();
				stitchUpIconEasy.getDrawable().clearColorFilter();
				stitchUpIconMedium.getDrawable().clearColorFilter();
				stitchUpIconHard.getDrawable().clearColorFilter();

				breakoutIconEasiest
						.setBackgroundColor(Color.rgb(113, 109, 118));

				// SRC_ATOP paints white only over the drawable's opaque pixels, so the icon shape
				// stays visible on the grey background.
				breakoutIconEasiest.getDrawable().setColorFilter(
						Color.parseColor(HUAYU_WHITE),
						PorterDuff.Mode.SRC_ATOP);

			}
		});
		// Second flag true, so evaluateGameId yields 6.
		breakoutIconEasy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				setGameClicked(false, true, false, false, false, false,false,false,false);

				breakoutIconEasiest.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				breakoutIconMedium
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				breakoutIconHard
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				memoryIconEasy
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				memoryIconMedium
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				stitchUpIconEasy
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				stitchUpIconMedium
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				stitchUpIconHard
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);

				// Clearing the easiest icon's filter also removes the grey tint set at creation,
				// when this is the first click after the view is built.
				breakoutIconEasiest.getDrawable().clearColorFilter();
				breakoutIconMedium.getDrawable().clearColorFilter();
				breakoutIconHard.getDrawable().clearColorFilter();
				memoryIconEasy.getDrawable().clearColorFilter();
				memoryIconMedium.getDrawable().clearColorFilter();
				stitchUpIconEasy.getDrawable().clearColorFilter();
				stitchUpIconMedium.getDrawable().clearColorFilter();
				stitchUpIconHard.getDrawable().clearColorFilter();

				breakoutIconEasy.setBackgroundColor(Color.rgb(113, 109, 118));

				breakoutIconEasy.getDrawable().setColorFilter(
						Color.parseColor(HUAYU_WHITE),
						PorterDuff.Mode.SRC_ATOP);

			}
		});
		// Third flag true, giving id 7.
		breakoutIconMedium.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				setGameClicked(false, false, true, false, false, false,false,false,false);

				breakoutIconEasiest.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				breakoutIconEasy
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				breakoutIconHard
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				memoryIconEasy
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				memoryIconMedium
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				stitchUpIconEasy
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				stitchUpIconMedium
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				stitchUpIconHard
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);

				breakoutIconEasiest.getDrawable().clearColorFilter();
				breakoutIconEasy.getDrawable().clearColorFilter();
				breakoutIconHard.getDrawable().clearColorFilter();
				memoryIconEasy.getDrawable().clearColorFilter();
				memoryIconMedium.getDrawable().clearColorFilter();
				stitchUpIconEasy.getDrawable().clearColorFilter();
				stitchUpIconMedium.getDrawable().clearColorFilter();
				stitchUpIconHard.getDrawable().clearColorFilter();

				breakoutIconMedium.setBackgroundColor(Color.rgb(113, 109, 118));

				breakoutIconMedium.getDrawable().setColorFilter(
						Color.parseColor(HUAYU_WHITE),
						PorterDuff.Mode.SRC_ATOP);

			}
		});

		// Fourth flag true, giving id 8.
		breakoutIconHard.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				setGameClicked(false, false, false, true, false, false, false,false,false);

				breakoutIconEasiest.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				breakoutIconEasy
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				breakoutIconMedium
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				memoryIconEasy
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				memoryIconMedium
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				stitchUpIconEasy
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				stitchUpIconMedium
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				stitchUpIconHard
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);

				breakoutIconEasiest.getDrawable().clearColorFilter();
				breakoutIconEasy.getDrawable().clearColorFilter();
				breakoutIconMedium.getDrawable().clearColorFilter();
				memoryIconEasy.getDrawable().clearColorFilter();
				memoryIconMedium.getDrawable().clearColorFilter();
				stitchUpIconEasy.getDrawable().clearColorFilter();
				stitchUpIconMedium.getDrawable().clearColorFilter();
				stitchUpIconHard.getDrawable().clearColorFilter();

				breakoutIconHard.setBackgroundColor(Color.rgb(113, 109, 118));

				breakoutIconHard.getDrawable().setColorFilter(
						Color.parseColor(HUAYU_WHITE),
						PorterDuff.Mode.SRC_ATOP);

			}
		});

		// Fifth flag true, giving id 9.
		memoryIconEasy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				setGameClicked(false, false, false, false, true, false, false,false,false);

				breakoutIconEasiest.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				breakoutIconEasy
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				breakoutIconMedium
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				breakoutIconHard
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				memoryIconMedium
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				stitchUpIconEasy
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				stitchUpIconMedium
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				stitchUpIconHard
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);

				breakoutIconEasiest.getDrawable().clearColorFilter();
				breakoutIconEasy.getDrawable().clearColorFilter();
				breakoutIconMedium.getDrawable().clearColorFilter();
				breakoutIconHard.getDrawable().clearColorFilter();
				memoryIconMedium.getDrawable().clearColorFilter();
				stitchUpIconEasy.getDrawable().clearColorFilter();
				stitchUpIconMedium.getDrawable().clearColorFilter();
				stitchUpIconHard.getDrawable().clearColorFilter();

				memoryIconEasy.setBackgroundColor(Color.rgb(113, 109, 118));

				memoryIconEasy.getDrawable().setColorFilter(
						Color.parseColor(HUAYU_WHITE),
						PorterDuff.Mode.SRC_ATOP);

			}
		});

		memoryIconMedium.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Sixth flag true, giving id 10.
				setGameClicked(false, false, false, false, false, true, false,false,false);

				breakoutIconEasiest
						.setBackgroundColor(Color.TRANSPARENT);
				breakoutIconEasy
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				breakoutIconMedium
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				breakoutIconHard
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				memoryIconEasy
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				stitchUpIconEasy
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				stitchUpIconMedium
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				stitchUpIconHard
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				

				breakoutIconEasiest.getDrawable().clearColorFilter();
				breakoutIconEasy.getDrawable().clearColorFilter();
				breakoutIconMedium.getDrawable().clearColorFilter();
				breakoutIconHard.getDrawable().clearColorFilter();
				memoryIconEasy.getDrawable().clearColorFilter();
				stitchUpIconEasy.getDrawable().clearColorFilter();
				stitchUpIconMedium.getDrawable().clearColorFilter();
				stitchUpIconHard.getDrawable().clearColorFilter();

				memoryIconMedium.setBackgroundColor(Color.rgb(113, 109, 118));

				memoryIconMedium.getDrawable().setColorFilter(
						Color.parseColor(HUAYU_WHITE),
						PorterDuff.Mode.SRC_ATOP);

			}
		});

		// Seventh flag true, giving id 11.
		stitchUpIconEasy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				setGameClicked(false, false, false, false, false, false, true,false,false);

				breakoutIconEasiest.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				breakoutIconEasy
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				breakoutIconMedium
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				breakoutIconHard
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				memoryIconEasy
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				memoryIconMedium
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				stitchUpIconMedium
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				stitchUpIconHard
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);

				breakoutIconEasiest.getDrawable().clearColorFilter();
				breakoutIconEasy.getDrawable().clearColorFilter();
				breakoutIconMedium.getDrawable().clearColorFilter();
				breakoutIconHard.getDrawable().clearColorFilter();
				memoryIconEasy.getDrawable().clearColorFilter();
				memoryIconMedium.getDrawable().clearColorFilter();
				stitchUpIconMedium.getDrawable().clearColorFilter();
				stitchUpIconHard.getDrawable().clearColorFilter();

				stitchUpIconEasy.setBackgroundColor(Color.rgb(113, 109, 118));

				stitchUpIconEasy.getDrawable().setColorFilter(
						Color.parseColor(HUAYU_WHITE),
						PorterDuff.Mode.SRC_ATOP);

			}
		});
		// Eighth flag true, giving id 12.
		stitchUpIconMedium.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				setGameClicked(false, false, false, false, false, false, false,true,false);

				breakoutIconEasiest.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				breakoutIconEasy
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				breakoutIconMedium
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				breakoutIconHard
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				memoryIconEasy
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				memoryIconMedium
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				stitchUpIconEasy
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				stitchUpIconHard
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				
				breakoutIconEasiest.getDrawable().clearColorFilter();
				breakoutIconEasy.getDrawable().clearColorFilter();
				breakoutIconMedium.getDrawable().clearColorFilter();
				breakoutIconHard.getDrawable().clearColorFilter();
				memoryIconEasy.getDrawable().clearColorFilter();
				memoryIconMedium.getDrawable().clearColorFilter();
				stitchUpIconEasy.getDrawable().clearColorFilter();
				stitchUpIconHard.getDrawable().clearColorFilter();

				stitchUpIconMedium.setBackgroundColor(Color.rgb(113, 109, 118));

				stitchUpIconMedium.getDrawable().setColorFilter(
						Color.parseColor(HUAYU_WHITE),
						PorterDuff.Mode.SRC_ATOP);

			}
		});
		// Ninth flag true, giving id 13.
		stitchUpIconHard.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				setGameClicked(false, false, false, false, false, false, false,false,true);

				breakoutIconEasiest.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				breakoutIconEasy
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				breakoutIconMedium
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				breakoutIconHard
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				memoryIconEasy
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				memoryIconMedium
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				stitchUpIconEasy
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				stitchUpIconMedium
						.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				

				breakoutIconEasiest.getDrawable().clearColorFilter();
				breakoutIconEasy.getDrawable().clearColorFilter();
				breakoutIconMedium.getDrawable().clearColorFilter();
				breakoutIconHard.getDrawable().clearColorFilter();
				memoryIconEasy.getDrawable().clearColorFilter();
				memoryIconMedium.getDrawable().clearColorFilter();
				stitchUpIconEasy.getDrawable().clearColorFilter();
				stitchUpIconMedium.getDrawable().clearColorFilter();

				stitchUpIconHard.setBackgroundColor(Color.rgb(113, 109, 118));

				stitchUpIconHard.getDrawable().setColorFilter(
						Color.parseColor(HUAYU_WHITE),
						PorterDuff.Mode.SRC_ATOP);

			}
		});
		// The listeners capture the local final ImageViews, so the icons can be reached only
		// through these closures and not through fields.
		return rootView;
	}

	/**
	 * Stores the nine flags, then saves and reports the derived game id. Callers should pass
	 * exactly one true. If several were true, evaluateGameId would keep the first in parameter
	 * order, and onStopTrackingTouch checks the flags in that same order, so both would agree on
	 * the pick. Uses getActivity(), so it must run only while the fragment is attached.
	 */
	private void setGameClicked(boolean breakoutIconEasiestClickedParam,
			boolean breakoutIconEasyClickedParam,
			boolean breakoutIconMediumClickedParam,
			boolean breakoutIconHardClickedParam,
			boolean memoryIconEasyClickedParam,
			boolean memoryIconMediumClickedParam,
			boolean stitchUpIconEasyClickedParam,
			boolean stitchUpIconMediumClickedParam,
			boolean stitchUpIconHardClickedParam) {

		breakoutIconEasiestClicked = breakoutIconEasiestClickedParam;
		breakoutIconEasyClicked = breakoutIconEasyClickedParam;
		breakoutIconMediumClicked = breakoutIconMediumClickedParam;
		breakoutIconHardClicked = breakoutIconHardClickedParam;
		memoryIconEasyClicked = memoryIconEasyClickedParam;
		memoryIconMediumClicked = memoryIconMediumClickedParam;
		stitchUpIconEasyClicked = stitchUpIconEasyClickedParam;
		stitchUpIconMediumClicked = stitchUpIconMediumClickedParam;
		stitchUpIconHardClicked = stitchUpIconHardClickedParam;
		
		// The file name must match the one onStopTrackingTouch opens, because both values live in
		// the same preferences.
		SharedPreferences huayuMessagePreference = getActivity()
				.getBaseContext().getSharedPreferences("HuayuMessagePreference",
						Context.MODE_PRIVATE);
		// get editor to edit in shared preferences
		SharedPreferences.Editor editor = huayuMessagePreference.edit();

		// Example: a memory easy click passes true in fifth position, so gameId is 9.
		int gameId = evaluateGameId(breakoutIconEasiestClickedParam, breakoutIconEasyClickedParam, breakoutIconMediumClickedParam, breakoutIconHardClickedParam, memoryIconEasyClickedParam, memoryIconMediumClickedParam, stitchUpIconEasyClickedParam, stitchUpIconMediumClickedParam, stitchUpIconHardClickedParam);
		// apply() updates the in-memory preferences at once and writes to disk asynchronously,
		// without reporting failure.
		editor.putInt("gameId",gameId).apply();
		
		Map<String,String> gameIdParams = new HashMap<String, String>();
		// Flurry event parameters are strings, so the id is converted with String.valueOf.
		gameIdParams.put("PuzzleId", String.valueOf(gameId));
		FlurryAgent.logEvent("Changed Challenge", gameIdParams);
		
	}

	/**
	 * Runs for drags and for programmatic changes alike, because fromUser is not checked. It shows
	 * the live value and drops any difficulty message left from the last release.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

		timeAllowedText.setText("Time Allowed:" + progress);
		textViewAction.setText("Pick a game or puzzle");

	}

	/**
	 * Required by the listener interface; nothing happens when a drag begins.
	 */
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * On release, logs the chosen time, picks a message from per-game thresholds and saves the
	 * value. The flags checked here are the ones last set by setGameClicked, so the message
	 * reflects the current pick.
	 */
	public void onStopTrackingTouch(SeekBar seekBar) {

		Map<String,String> gameTimeParams = new HashMap<String, String>();
		// The progress is sent as a string under the key value.
		gameTimeParams.put("value", String.valueOf(seekBar.getProgress()));
		FlurryAgent.logEvent("Changed Time Allowed", gameTimeParams);
		
		// Fetched before the message logic, but the editor is opened only after it, so the write
		// happens once the text has been set.
		SharedPreferences huayuMessagePreference = getActivity()
				.getBaseContext().getSharedPreferences("HuayuMessagePreference",
						Context.MODE_PRIVATE);

		// The secondary progress marks the last released value on the bar, and it stays visible
		// while the next drag moves the primary progress.
		seekBar.setSecondaryProgress(seekBar.getProgress());

		// Placeholder text that stays only if no flag is set, which the calls in this class never
		// allow.
		textViewAction.setText("ended tracking touch");
		
		// Thresholds are tested from highest down, so the first match wins. Example for the
		// easiest pick: progress 45 fails 90 and 60, meets 40, and shows the 50% message. Progress
		// 5 fails every test and lands in the last branch.
		if (breakoutIconEasiestClicked) {
			if (seekBar.getProgress() >= 90) {
				textViewAction.setText("Easy. Everyone will solve this.");
			} else if (seekBar.getProgress() >= 60) {
				textViewAction.setText("Quite easy, 80% of people solve this.");
			} else if (seekBar.getProgress() >= 40) {
				textViewAction.setText("Only 50% of people will solve this.");
			} else if (seekBar.getProgress() >= 20) {
				textViewAction.setText("This is hard, maybe 20% will succeed.");
			} else if (seekBar.getProgress() >= 10) {
				textViewAction.setText("It's possible...but only just!");
			} else {
				textViewAction
						.setText("Woah! That's impossible! No-one will solve that!");
			}

		} else if (breakoutIconEasyClicked) {
			// Here every progress below 30 shows the same message, since the last two branches set
			// identical text; 10 and 9 read alike.
			if (seekBar.getProgress() >= 110) {
				textViewAction.setText("Easy. Everyone will solve this.");
			} else if (seekBar.getProgress() >= 80) {
				textViewAction.setText("Quite easy, 80% of people solve this.");
			} else if (seekBar.getProgress() >= 60) {
				textViewAction.setText("Only 50% of people will solve this.");
			} else if (seekBar.getProgress() >= 30) {
				textViewAction.setText("This is hard, maybe 20% will succeed.");
			} else if (seekBar.getProgress() >= 10) {
				textViewAction
						.setText("Woah! That's impossible! No-one will solve that!");
			} else {
				textViewAction
						.setText("Woah! That's impossible! No-one will solve that!");
			}

		} else if (breakoutIconMediumClicked) {

			// The medium breakout, easy memory and easy stitch-up picks share the 130, 90, 70, 40
			// ladder. For example, progress 75 shows the 50% message.
			if (seekBar.getProgress() >= 130) {
				textViewAction.setText("Easy. Everyone will solve this.");
			} else if (seekBar.getProgress() >= 90) {
				textViewAction.setText("Quite easy, 80% of people solve this.");
			} else if (seekBar.getProgress() >= 70) {
				textViewAction.setText("Only 50% of people will solve this.");
			} else if (seekBar.getProgress() >= 40) {
				textViewAction.setText("This is hard, maybe 20% will succeed.");
			} else if (seekBar.getProgress() >= 10) {
				textViewAction
						.setText("Woah! That's impossible! No-one will solve that!");
			} else {
				textViewAction
						.setText("Woah! That's impossible! No-one will solve that!");
			}

		} else if (breakoutIconHardClicked) {

			// The hard breakout, medium memory and hard stitch-up picks share the 150, 110, 90, 50
			// ladder. For example, progress 100 shows the 50% message.
			if (seekBar.getProgress() >= 150) {
				textViewAction.setText("Easy. Everyone will solve this.");
			} else if (seekBar.getProgress() >= 110) {
				textViewAction.setText("Quite easy, 80% of people solve this.");
			} else if (seekBar.getProgress() >= 90) {
				textViewAction.setText("Only 50% of people will solve this.");
			} else if (seekBar.getProgress() >= 50) {
				textViewAction.setText("This is hard, maybe 20% will succeed.");
			} else if (seekBar.getProgress() >= 10) {
				textViewAction
						.setText("Woah! That's impossible! No-one will solve that!");
			} else {
				textViewAction
						.setText("Woah! That's impossible! No-one will solve that!");
			}
		} else if (memoryIconEasyClicked) {

			if (seekBar.getProgress() >= 130) {
				textViewAction.setText("Easy. Everyone will solve this.");
			} else if (seekBar.getProgress() >= 90) {
				textViewAction.setText("Quite easy, 80% of people solve this.");
			} else if (seekBar.getProgress() >= 70) {
				textViewAction.setText("Only 50% of people will solve this.");
			} else if (seekBar.getProgress() >= 40) {
				textViewAction.setText("This is hard, maybe 20% will succeed.");
			} else if (seekBar.getProgress() >= 10) {
				textViewAction
						.setText("Woah! That's impossible! No-one will solve that!");
			} else {
				textViewAction
						.setText("Woah! That's impossible! No-one will solve that!");
			}

		} else if (memoryIconMediumClicked) {

			if (seekBar.getProgress() >= 150) {
				textViewAction.setText("Easy. Everyone will solve this.");
			} else if (seekBar.getProgress() >= 110) {
				textViewAction.setText("Quite easy, 80% of people solve this.");
			} else if (seekBar.getProgress() >= 90) {
				textViewAction.setText("Only 50% of people will solve this.");
			} else if (seekBar.getProgress() >= 50) {
				textViewAction.setText("This is hard, maybe 20% will succeed.");
			} else if (seekBar.getProgress() >= 10) {
				textViewAction
						.setText("Woah! That's impossible! No-one will solve that!");
			} else {
				textViewAction
						.setText("Woah! That's impossible! No-one will solve that!");
			}
		} else if (stitchUpIconEasyClicked) {

			if (seekBar.getProgress() >= 130) {
				textViewAction.setText("Easy. Everyone will solve this.");
			} else if (seekBar.getProgress() >= 90) {
				textViewAction.setText("Quite easy, 80% of people solve this.");
			} else if (seekBar.getProgress() >= 70) {
				textViewAction.setText("Only 50% of people will solve this.");
			} else if (seekBar.getProgress() >= 40) {
				textViewAction.setText("This is hard, maybe 20% will succeed.");
			} else if (seekBar.getProgress() >= 10) {
				textViewAction
						.setText("Woah! That's impossible! No-one will solve that!");
			} else {
				textViewAction
						.setText("Woah! That's impossible! No-one will solve that!");
			}
		} else if (stitchUpIconMediumClicked) {

			// Medium stitch-up has its own 140, 100, 80, 40 ladder. Progress 85 shows the 50%
			// message, and 120 shows the 80% message.
			if (seekBar.getProgress() >= 140) {
				textViewAction.setText("Easy. Everyone will solve this.");
			} else if (seekBar.getProgress() >= 100) {
				textViewAction.setText("Quite easy, 80% of people solve this.");
			} else if (seekBar.getProgress() >= 80) {
				textViewAction.setText("Only 50% of people will solve this.");
			} else if (seekBar.getProgress() >= 40) {
				textViewAction.setText("This is hard, maybe 20% will succeed.");
			} else if (seekBar.getProgress() >= 10) {
				textViewAction
						.setText("Woah! That's impossible! No-one will solve that!");
			} else {
				textViewAction
						.setText("Woah! That's impossible! No-one will solve that!");
			}
		} else if (stitchUpIconHardClicked) {

			if (seekBar.getProgress() >= 150) {
				textViewAction.setText("Easy. Everyone will solve this.");
			} else if (seekBar.getProgress() >= 110) {
				textViewAction.setText("Quite easy, 80% of people solve this.");
			} else if (seekBar.getProgress() >= 90) {
				textViewAction.setText("Only 50% of people will solve this.");
			} else if (seekBar.getProgress() >= 50) {
				textViewAction.setText("This is hard, maybe 20% will succeed.");
			} else if (seekBar.getProgress() >= 10) {
				textViewAction
						.setText("Woah! That's impossible! No-one will solve that!");
			} else {
				textViewAction
						.setText("Woah! That's impossible! No-one will solve that!");
			}
		}

		// get editor to edit in shared preferences
		SharedPreferences.Editor editor = huayuMessagePreference.edit();

		// Saved after the message is shown, under a key that sits next to gameId in the same
		// preferences file.
		editor.putInt("huayuTime", seekBar.getProgress()).apply();

	}

	/**
	 * Maps the first true flag, in parameter order, to an id. The ids run from 5 for the easiest
	 * breakout icon through 13 for the hardest stitch-up icon.
	 */
	private int evaluateGameId(boolean breakoutIconEasiestClickedParam,
			boolean breakoutIconEasyClickedParam,
			boolean breakoutIconMediumClickedParam,
			boolean breakoutIconHardClickedParam,
			boolean memoryIconEasyClickedParam,
			boolean memoryIconMediumClickedParam,
			boolean stitchUpIconEasyClickedParam,
			boolean stitchUpIconMediumClickedParam,
			boolean stitchUpIconHardClickedParam) {

		// Returned unchanged when every flag is false; no call in this class passes all false.
		int gameId = 0;
		
		if (breakoutIconEasiestClickedParam){
			gameId = 5;
		} else if (breakoutIconEasyClickedParam) {
			gameId = 6;
		} else if (breakoutIconMediumClickedParam) {
			gameId = 7;
		} else if (breakoutIconHardClickedParam) {
			gameId = 8;
		} else if (memoryIconEasyClickedParam) {
			gameId = 9;
		} else if (memoryIconMediumClickedParam) {
			gameId = 10;
		} else if (stitchUpIconEasyClickedParam) {
			gameId = 11;
		} else if (stitchUpIconMediumClickedParam) {
			gameId = 12;
		} else if (stitchUpIconHardClickedParam) {
			gameId = 13;
		}
		

		return gameId;
	}
}
