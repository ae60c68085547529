/*
 * Shows the screen that confirms a password-reset request. Both the back view and the header back
 * button call the parent's popToRoot, so leaving goes to the root screen rather than back to the
 * request form.
 */
package com.zalvalor.freestate.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;

public class ForgotPasswordConfirmFragment extends Fragment{
    View _view;
    MainActivity parent;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.fragment_forgot_password_confirm, container, false);

        // Assigned before the listeners are attached; they call it only when clicked.
        parent = (MainActivity) getActivity();
        _view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parent.popToRoot();
            }
        });
        ((TextView)_view.findViewById(R.id.head_text)).setText(getString(R.string.forgot_password));
        _view.findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parent.popToRoot();
            }
        });

        return _view;
    }
}
