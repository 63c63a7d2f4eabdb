/*
 * Shows a list of phone numbers handed to the host activity.
 */
package com.selnelia.huayumessenger.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.selnelia.huayumessenger.R;

import java.util.ArrayList;

public class SendMessageFragment extends Fragment {

	public SendMessageFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.send_message_fragment,
				container, false);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// On each resume the numbers are read from the host activity's launch intent under the key
		// PhoneNumbers. The list view is looked up in the activity's hierarchy, which contains
		// this fragment's view by this point.
		Intent intent = getActivity().getIntent();
		ArrayList<String> phoneNumbers = intent
				.getStringArrayListExtra("PhoneNumbers");

		ListView phoneList = (ListView) getActivity().findViewById(R.id.phonelist);

		// Without that extra, the list's adapter is left as it was.
		if (phoneNumbers != null) {
			ArrayAdapter<String> numbers = new ArrayAdapter<String>(
					getActivity(), android.R.layout.simple_list_item_1,
					phoneNumbers);
			phoneList.setAdapter(numbers);
		}
	}

}
