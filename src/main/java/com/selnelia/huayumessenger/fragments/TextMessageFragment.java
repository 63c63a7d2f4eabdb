package com.selnelia.huayumessenger.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.selnelia.huayumessenger.R;

import static com.selnelia.huayumessenger.definitions.Consts.HUAYU_MESSAGE_PREFERENCE;
import static com.selnelia.huayumessenger.definitions.Consts.HUAYU_TEXT_MESSAGE;

/**
 * Message tab of the composer. The typed text is kept under "huayuTextMessage", where sending and
 * try-it-out read it.
 */
public class TextMessageFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.text_message_fragment, container, false);

        EditText textMessage = (EditText) rootView.findViewById(R.id.edtInput);
        textMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                getActivity().getBaseContext().getSharedPreferences(HUAYU_MESSAGE_PREFERENCE, Context.MODE_PRIVATE)
                        .edit().putString(HUAYU_TEXT_MESSAGE, s.toString()).apply();
            }
        });

        return rootView;
    }
}
