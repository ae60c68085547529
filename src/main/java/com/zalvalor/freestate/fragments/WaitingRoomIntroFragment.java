/*
 * Shows the waiting-room intro inside MainActivity, and both buttons finish onboarding the same
 * way. Each records step 7, pops to the root, reloads constants, shows AppFragment without a
 * back-stack entry and syncs. Only yes then also opens WaitingRoomActivity.
 */
package com.zalvalor.freestate.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.activities.WaitingRoomActivity;
import com.zalvalor.freestate.helpers.ARHTTPClient;

public class WaitingRoomIntroFragment extends Fragment
{
    
    MainActivity parent;

    View _view;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // The host must be MainActivity, or this cast throws ClassCastException.
        parent = (MainActivity)getActivity();


        _view = inflater.inflate(R.layout.fragment_waiting_room_intro, container, false);

        _view.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {

                ARHTTPClient.updateCurrentOnboardingStep(7);

                parent.popToRoot();
                parent.getConstants();
                parent.replaceFragmentNoBackstack(new AppFragment());
                parent.oneSignalSync();

                // The waiting room opens on top of MainActivity after its content has been set to
                // AppFragment.
                Intent main = new Intent(parent, WaitingRoomActivity.class);
                startActivity(main);
            }
        });

        _view.findViewById(R.id.no).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {

                // Same steps as yes, without opening the waiting room.
                ARHTTPClient.updateCurrentOnboardingStep(7);
                parent.popToRoot();
                parent.getConstants();
                parent.replaceFragmentNoBackstack(new AppFragment());
                parent.oneSignalSync();
            }
        });

        return _view;
    }
}
