/*
 * Shows three text links and makes each one open its own activity: contact us, privacy policy, and
 * terms and conditions. Each link gets its own click listener that builds an explicit intent from
 * the host activity and starts it. No data is passed in the intents.
 */
package com.selnelia.huayumessenger.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnelia.huayumessenger.ContactUsActivity;
import com.selnelia.huayumessenger.PrivacyPolicyActivity;
import com.selnelia.huayumessenger.R;
import com.selnelia.huayumessenger.TermsAndConditionsActivity;

/**
 * Fragment to display navigation links to contact us, privacy and terms
 */
public class LoginSignUpFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // The base Fragment implementation returns null, so only the inflated layout below is
        // used.
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container.
        View rootView = inflater.inflate(R.layout.login_fragment, container,false);

        TextView contactUsView = (TextView) rootView.findViewById(R.id.contact_us);
        // The anonymous listener calls getActivity when clicked, not when the view is created, so
        // the intent uses whichever activity hosts the fragment at that moment.
        contactUsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),ContactUsActivity.class);
                startActivity(intent);
            }
        });
        TextView loginPrivacyView = (TextView) rootView.findViewById(R.id.login_privacy);
        loginPrivacyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               Intent intent = new Intent(getActivity(),PrivacyPolicyActivity.class);
                startActivity(intent);
            }
        });
        TextView loginTermsView = (TextView) rootView.findViewById(R.id.login_terms);
        loginTermsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),TermsAndConditionsActivity.class);
                startActivity(intent);
            }
        });

        return rootView;

    }

}
