/*
 * Shows the user's sent messages as a list of rounded thumbnails, with a tap target for composing
 * a new message. On each onResume it reads all sent messages from DatabaseHandler and turns each
 * message's image into a rounded drawable sized to the screen. Failed solves get a grey cross
 * drawn over the image and unknown statuses get a question mark. The compose icon is appended last
 * and the list is reversed, so it sits at position 0. onListItemClick relies on that position to
 * tell compose taps (a camera or gallery popup) from message taps (CompletedGameActivity with the
 * message's details).
 */
package com.selnelia.huayumessenger.fragments;

import android.annotation.TargetApi;
import android.app.ListFragment;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.util.DisplayMetrics;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.selnelia.huayumessenger.CompletedGameActivity;
import com.selnelia.huayumessenger.R;
import com.selnelia.huayumessenger.activity.GalleryActivity;
import com.selnelia.huayumessenger.activity.PhotoActivity;
import com.selnelia.huayumessenger.adapter.OutboxListViewAdapter;
import com.selnelia.huayumessenger.dbhandler.DatabaseHandler;
import com.selnelia.huayumessenger.domain.HuayuMessageMetaData;
import com.selnelia.huayumessenger.domain.MessageStatus;
import com.selnelia.huayumessenger.domain.OutboxItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OutboxFragment extends ListFragment {

	/**
	 * Bundle keys and the outbox marker value that createBundle places in the extras.
	 */
	public static final String INBOX_OR_OUTBOX = "inboxOrOutbox";
	public static final String OUTBOX = "outbox";
	private static final String ID = "ID";
	private static final String FROM_USER = "fromUser";
	private static final String MESSAGE_TEXT = "messageText";
	public static final String IMAGE_ABSOLUTE_PATH = "imageAbsolutePath";
	/**
	 * Replaced with a new handler on every onResume.
	 */
	DatabaseHandler databaseHandler = null;
	/**
	 * Rebuilt on every onResume and given to the adapter; onListItemClick indexes it by list
	 * position, so its order must match the rows shown.
	 */
	private List<OutboxItem> outboxMessages;

	public OutboxFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getListView().setDivider(null);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reloading on every resume picks up messages that were sent while another activity was in
		// front.
		databaseHandler = new DatabaseHandler(getActivity().getBaseContext());
		List<HuayuMessageMetaData> outBoxMessageList = databaseHandler
				.getAllSendMessages();
		outboxMessages = new ArrayList<OutboxItem>();

		Resources res = getResources();

		for (HuayuMessageMetaData huayuMessageMetaData : outBoxMessageList) {
			// If Solve Failed or SolveFailed-MetadataSent
			if (huayuMessageMetaData.getMessageStatus() == MessageStatus.SolveFailed
					|| huayuMessageMetaData.getMessageStatus() == MessageStatus.SolveFailedMetadataSent) {

				Bitmap innerBitmap = constructHuayuRotatedBitmap(huayuMessageMetaData);
				// Customize how your image looks
				RoundedBitmapDrawable roundedImage = RoundedBitmapDrawableFactory
						.create(getResources(), innerBitmap);
				// The corner radius is 6% of the bitmap width, e.g. 19.2 px for a 320-pixel
				// thumbnail.
				float radius = innerBitmap.getWidth() * 0.06F;

				roundedImage.setCornerRadius(radius);

				Drawable[] drawable = new Drawable[2];
				drawable[0] = roundedImage;
				drawable[1] = res.getDrawable(R.drawable.greycrossneat);
				// Layer 0 is drawn first, so the grey cross appears on top of the thumbnail.
				LayerDrawable messageFailed = new LayerDrawable(drawable);

				outboxMessages.add(new OutboxItem(messageFailed,
						huayuMessageMetaData.getPuzzleId(),
						huayuMessageMetaData.getId(), huayuMessageMetaData
								.getSecondsAllowed(), huayuMessageMetaData
								.getMessageText(), huayuMessageMetaData
								.getFromUser(), huayuMessageMetaData
								.getMessageStatus(), huayuMessageMetaData
								.getImageUrl()));
			} else {
				// if Solve Succeeded (or SolveSucceededMetadata)
				if (huayuMessageMetaData.getMessageStatus() == MessageStatus.SolveSucceeded || 
						huayuMessageMetaData.getMessageStatus() == MessageStatus.SolveSucceededMetadataSent) {

					Bitmap innerBitmap = constructHuayuRotatedBitmap(huayuMessageMetaData);

					// Customize how your image looks
					RoundedBitmapDrawable roundedImage = RoundedBitmapDrawableFactory
							.create(getResources(), innerBitmap);
					float radius = innerBitmap.getWidth() * 0.06F;

					roundedImage.setCornerRadius(radius);

					// Succeeded messages get the plain rounded image with no overlay.
					outboxMessages.add(new OutboxItem(roundedImage,
							huayuMessageMetaData.getPuzzleId(),
							huayuMessageMetaData.getId(),
							huayuMessageMetaData.getSecondsAllowed(),
							huayuMessageMetaData.getMessageText(),
							huayuMessageMetaData.getFromUser(),
							huayuMessageMetaData.getMessageStatus(),
							huayuMessageMetaData.getImageUrl()));

				} else { // Any other status: show a question mark
					Bitmap innerBitmap = constructHuayuRotatedBitmap(huayuMessageMetaData);

					// Customized how your image looks
					RoundedBitmapDrawable roundedImage = RoundedBitmapDrawableFactory
							.create(getResources(), innerBitmap);
					float radius = innerBitmap.getWidth() * .06F;

					roundedImage.setCornerRadius(radius);

					Drawable[] drawable = new Drawable[2];
					drawable[0] = roundedImage;
					drawable[1] = res.getDrawable(R.drawable.questionmark);
					LayerDrawable messageUnknown = new LayerDrawable(drawable);

					outboxMessages.add(new OutboxItem(messageUnknown,
							huayuMessageMetaData.getPuzzleId(),
							huayuMessageMetaData.getId(),
							huayuMessageMetaData.getSecondsAllowed(),
							huayuMessageMetaData.getMessageText(),
							huayuMessageMetaData.getFromUser(),
							huayuMessageMetaData.getMessageStatus(),
							huayuMessageMetaData.getImageUrl()));
				}
			}
		}

		// The compose entry carries only an icon and no message data.
		outboxMessages.add(new OutboxItem(res.getDrawable(R.drawable.send)));

		// Reversing moves the compose icon from last to position 0 and lists the messages in the
		// reverse of the order the database returned them.
		Collections.reverse(outboxMessages);

		// A size of 1 means only the compose icon is present and there are no sent messages; the
		// hint TextView lives in the activity's layout, not in this fragment's.
		if (outboxMessages.size() <= 1) {
			TextView secondaryText = (TextView) getActivity().findViewById(
					R.id.inbox_outbox_button_message_id);
			secondaryText
					.setText("Tap the icon above to send a new message");

		}
		setListAdapter(new OutboxListViewAdapter(getActivity(), outboxMessages));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Position 0 is the "send new message" icon, the rest are sent
		// messages; v anchors the popup menu

		OutboxItem item = outboxMessages.get(position);

		if (position == 0) {
			// After user clicks icon to send new message
			FlurryAgent.logEvent("Began creating message");

			PopupMenu popup = new PopupMenu(getActivity(), v);
			MenuInflater inflater = popup.getMenuInflater();
			inflater.inflate(R.menu.menu_image_popup, popup.getMenu());

			// Show the popup menu with its icons
			MenuBuilder menuBuilder = (MenuBuilder) popup.getMenu();
			// The helper displays the popup's own MenuBuilder anchored to v, and setForceShowIcon
			// makes the item icons appear beside their titles.
			MenuPopupHelper menuHelper = new MenuPopupHelper(getActivity(),
					menuBuilder, v);
			menuHelper.setForceShowIcon(true);
			menuHelper.show();

			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					Intent intent;

					String menuItemTitle = item.getTitle().toString();
					// Titles are matched case-insensitively; any other title starts nothing, but
					// the click is still reported as handled.
					if (menuItemTitle.equalsIgnoreCase("camera")) {
						// Select from Camera was selected
						intent = new Intent(getActivity(), PhotoActivity.class);
						startActivity(intent);

					} else if (menuItemTitle.equalsIgnoreCase("gallery")) {
						// Pick from Gallery was selected
						intent = new Intent(getActivity(),
								GalleryActivity.class);
						startActivity(intent);
					}

					return true;
				}
			});
		} else {

			// After the user clicks on a message in their outbox
			// Bundle(added below) is being passed
			Intent intent = new Intent(getActivity(),
					CompletedGameActivity.class);
			createBundle(item, intent);

		}
	}

	/**
	 * startActivity(Intent, Bundle) exists only from API 16, which is why this method is targeted
	 * at Jelly Bean.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void createBundle(OutboxItem item, Intent intent) {
		Bundle args = new Bundle();

		args.putInt(ID, item.getId());
		args.putString(MESSAGE_TEXT, item.getMessageText());
		args.putString(FROM_USER, item.getFromUser());
		args.putString(INBOX_OR_OUTBOX, OUTBOX);
		args.putString(IMAGE_ABSOLUTE_PATH, item.getImageUrl().substring(
				7));
		intent.putExtras(args);

		// The same bundle is passed both as the intent's extras and as the activity options
		// argument.
		startActivity(intent, args);
	}

	// Loads the message image and scales it to suit the screen width
	private Bitmap constructHuayuRotatedBitmap(
			HuayuMessageMetaData huayuMessageMetaData) {
		Bitmap huayuImageBitmapUnscaled = null;
		try {
			huayuImageBitmapUnscaled = MediaStore.Images.Media.getBitmap(
					getActivity().getContentResolver(),
					Uri.parse(huayuMessageMetaData.getImageUrl()));
		} catch (IOException e) {
			// A missing or unreadable image shows as the question mark below, and the other
			// messages still show
		}
		if (huayuImageBitmapUnscaled == null) {
			huayuImageBitmapUnscaled = BitmapFactory.decodeResource(getResources(),
					R.drawable.questionmark);
		}

		Bitmap huayuImageBitmapScaled;

		// Width buckets: up to 480 px gives 180x180, exactly 1080 gives 420, other widths up to
		// 1100 give 320, and anything wider gives 540; e.g. 720 gives 320 and 1440 gives 540.
		// Every bucket is square, so non-square images are stretched, and the false filter flag
		// skips bilinear smoothing.
		if (getWidthOfScreen() <= 480) {
			huayuImageBitmapScaled = Bitmap.createScaledBitmap(
					huayuImageBitmapUnscaled, 180, 180, false);
		} else if (getWidthOfScreen() == 1080) {
			huayuImageBitmapScaled = Bitmap
					.createScaledBitmap(huayuImageBitmapUnscaled, 420, 420,
							false);
		} else if (getWidthOfScreen() <= 1100) {
			huayuImageBitmapScaled = Bitmap
					.createScaledBitmap(huayuImageBitmapUnscaled, 320, 320,
							false);
		} else {
			huayuImageBitmapScaled = Bitmap
					.createScaledBitmap(huayuImageBitmapUnscaled, 540, 540,
							false);
		}

		Matrix matrix = new Matrix();
		matrix.postRotate(0);
		// A zero-degree rotation leaves the pixels unrotated, so the returned bitmap keeps the
		// scaled size.
		return Bitmap.createBitmap(
				huayuImageBitmapScaled, 0, 0, huayuImageBitmapScaled.getWidth(),
				huayuImageBitmapScaled.getHeight(), matrix, true);
	}

	/**
	 * Reads the width in pixels of the default display, which follows the current orientation.
	 */
	private int getWidthOfScreen() {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(displaymetrics);

		return displaymetrics.widthPixels;
	}
}
