package com.selnelia.huayumessenger.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selnelia.huayumessenger.R;

/**
 * Verification screen: its buttons call LoginActivity's verifyUser and requestVerificationCode.
 */
public class VerificationFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.verification_fragment, container, false);
    }
}
