package com.selnelia.huayumessenger.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.selnelia.huayumessenger.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Contact tab of the composer: the phone's contacts that have a number. A tap selects or
 * unselects a contact and reports it to the hosting activity.
 */
public class ContactListFragment extends Fragment {

    /**
     * Each call toggles the contact in the host's selection.
     */
    public interface OnContactsInteractionListener {
        void onContactSelected(String phoneNumber);

        void onContactSelected(String phoneNumber, String displayName);
    }

    private OnContactsInteractionListener mOnContactSelectedListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mOnContactSelectedListener = (OnContactsInteractionListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.contact_list_fragment, container, false);

        final List<String> displayNames = new ArrayList<>();
        final List<String> phoneNumbers = new ArrayList<>();
        List<String> rows = new ArrayList<>();
        Cursor cursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                displayNames.add(cursor.getString(0));
                phoneNumbers.add(cursor.getString(1));
                rows.add(cursor.getString(0) + "\n" + cursor.getString(1));
            }
            cursor.close();
        }

        ListView contactList = (ListView) rootView.findViewById(R.id.contact_list);
        contactList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        contactList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice, rows));
        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mOnContactSelectedListener.onContactSelected(phoneNumbers.get(position));
                mOnContactSelectedListener.onContactSelected(phoneNumbers.get(position), displayNames.get(position));
            }
        });

        return rootView;
    }
}
