/*
 * Inflates the registration screen and wires its three text links to open the contact, privacy
 * policy and terms screens. Each tap starts a new activity from the host; the fragment keeps no
 * state of its own.
 */
package com.selnelia.huayumessenger.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnelia.huayumessenger.ContactUsActivity;
import com.selnelia.huayumessenger.PrivacyPolicyActivity;
import com.selnelia.huayumessenger.R;
import com.selnelia.huayumessenger.TermsAndConditionsActivity;

public class RegistrationFragment extends Fragment {

	public RegistrationFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// attachToRoot is false because the fragment framework adds the returned view to container
		// itself.
		View rootView = inflater.inflate(R.layout.registration_fragment,
				container, false);
		
		// The links are looked up in the inflated view rather than the activity, because the view
		// is not attached yet.
		final TextView contactUs = (TextView) rootView
				.findViewById(R.id.contact_us);
		
		contactUs.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						ContactUsActivity.class);
				startActivity(intent);
			}
		});
		
		final TextView loginPrivacy = (TextView) rootView
				.findViewById(R.id.login_privacy);
		
		loginPrivacy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						PrivacyPolicyActivity.class);
				startActivity(intent);
			}
		});
		
		final TextView loginTerms = (TextView) rootView
				.findViewById(R.id.login_terms);
		
		loginTerms.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						TermsAndConditionsActivity.class);
				startActivity(intent);
			}
		});
		
		return rootView;
	}
}
