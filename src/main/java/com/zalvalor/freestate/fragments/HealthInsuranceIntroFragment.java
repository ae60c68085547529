/*
 * Asks during onboarding whether the user has health insurance. Yes records step 6 and opens the
 * insurance form, and no records step 7 and opens the waiting-room intro.
 */
package com.zalvalor.freestate.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.helpers.ARHTTPClient;

public class HealthInsuranceIntroFragment extends Fragment {

	View _view;
	MainActivity parent;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		parent = (MainActivity) getActivity();

		_view = inflater.inflate(R.layout.fragment_health_insurance_intro,
				container, false);

		_view.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				ARHTTPClient.updateCurrentOnboardingStep(6);

				// Both buttons clear the stack down to the root first, so back from the pushed
				// fragment returns to the root and not to this question.
				parent.popToRoot();
				parent.replaceFragmentAddBackstack(new HealthInsuranceFragment());
			}
		});

		_view.findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				ARHTTPClient.updateCurrentOnboardingStep(7);

				parent.popToRoot();
				parent.replaceFragmentAddBackstack(new WaitingRoomIntroFragment());
			}
		});

		return _view;
	}

}
