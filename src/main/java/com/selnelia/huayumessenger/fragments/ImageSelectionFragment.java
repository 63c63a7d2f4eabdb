/*
 * Shows the image whose URI was saved under IMAGE_URI in the HuayuMessage preferences file. It
 * inflates its layout, reads the URI in private mode and passes it with the photo_selected view id
 * to ImageRetrieve.getBitmap. The returned bitmap is then placed in that view.
 */
package com.selnelia.huayumessenger.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selnelia.huayumessenger.R;
import com.selnelia.huayumessenger.camera.ImageRetrieve;

import static com.selnelia.huayumessenger.definitions.Consts.HUAYU_MESSAGE_PREFERENCE;
import static com.selnelia.huayumessenger.definitions.Consts.IMAGE_URI;

/**
 * fragment for selecting the image
 */
public class ImageSelectionFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // The base Fragment implementation returns null, so its result is ignored and the inflated
        // layout is returned instead.
        super.onCreateView(inflater,container,savedInstanceState);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself. The preference read that follows falls back to an empty string when no
        // URI was saved, and that string is passed on to ImageRetrieve as it is.
        View rootView = inflater.inflate(R.layout.image_view_fragment, container, false);
        // Create SharedPreferences for reading picture data
        SharedPreferences sharedPreferencesHuayuMessage = getActivity().getBaseContext().getSharedPreferences(
                HUAYU_MESSAGE_PREFERENCE, Context.MODE_PRIVATE);

        //Get the message image uri here
        String messageImageUri =sharedPreferencesHuayuMessage.getString(IMAGE_URI, "");

        //Retrieve imageView from the layout file
        ImageView imageView = (ImageView) rootView.findViewById(R.id.photo_selected);

        //show image on the view
        imageView.setImageBitmap(ImageRetrieve.getBitmap(messageImageUri,R.id.photo_selected ));

        return rootView;
    }


}
