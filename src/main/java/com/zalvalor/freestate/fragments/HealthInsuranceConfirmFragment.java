/*
 * Shows a read-only summary of the insurance details held in dataSingleton, lets the user replace
 * card images, and submits the policy. policyData and isInsurance come back from the arguments as
 * a JSON string and a boolean. Continue builds a JSON body, rewrites the dates from MM/dd/yyyy to
 * yyyy-MM-dd, and sends it as a PUT to policy/{id} when policyData carries an id, or as a POST
 * otherwise. A "success" result then leads to payment when isInsurance is set, or to the dashboard
 * when it is not. Tapping a card's button records editingIndex and opens an image picker, and
 * uploadImage then updates the card at that index.
 */
package com.zalvalor.freestate.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.models.Attachment;
import com.zalvalor.freestate.models.policy.PolicyData;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.dialog.PickImageDialog;
import com.vansuita.pickimage.listeners.IPickCancel;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthInsuranceConfirmFragment extends Fragment {

	View _view;
	MainActivity parent;
	/**
	 * Stays -1 until a card button is tapped, and uploadImage indexes insuranceCards with it, so
	 * it must be set before an upload starts.
	 */
	int editingIndex = -1;
	Attachment.Type editingType;
	LinearLayout container_cards;
	private PolicyData policyData;
	private boolean isInsurance = false;

	public HealthInsuranceConfirmFragment() {
	}

	/**
	 * policyData is stored as a Gson JSON string so that onCreateView can rebuild it from the
	 * arguments.
	 */
	public HealthInsuranceConfirmFragment(PolicyData policyData) {
		this.policyData = policyData;
		Bundle args = new Bundle();
		args.putString("policyData", new Gson().toJson(policyData));
		setArguments(args);
	}

	public HealthInsuranceConfirmFragment(PolicyData policyData, boolean isInsurance) {
		this.policyData = policyData;
		this.isInsurance = isInsurance;
		Bundle args = new Bundle();
		args.putString("policyData", new Gson().toJson(policyData));
		args.putBoolean("isInsurance", isInsurance);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		_view = inflater.inflate(R.layout.fragment_health_insurance_confirm,
				container, false);
		
		
		parent = (MainActivity) getActivity();
		// Values from the arguments override the fields. getBoolean returns false when the key is
		// absent, so the one-argument constructor always gives isInsurance false.
		if (getArguments() != null) {
			policyData = new Gson().fromJson(getArguments().getString("policyData"), PolicyData.class);
			isInsurance = getArguments().getBoolean("isInsurance");
		}
		container_cards = (LinearLayout) _view.findViewById(R.id.cards);

		_view.findViewById(R.id.cont).setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						saveInsurance();
					}

				});
		
		_view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				parent.getSupportFragmentManager().popBackStack();
			}
		});

		((TextView) _view.findViewById(R.id.provider)).setText(dataSingleton
				.getInstance().insuranceProvider);
		((TextView) _view.findViewById(R.id.policynumber))
				.setText(dataSingleton.getInstance().insuranceNumber);
		((TextView) _view.findViewById(R.id.holder)).setText(dataSingleton
				.getInstance().insuranceHolder);

		((TextView) _view.findViewById(R.id.groupPolicyNumber))
				.setText(dataSingleton.getInstance().insuranceGroupNumber);

		((TextView) _view.findViewById(R.id.etExpiryDate))
				.setText(dataSingleton.getInstance().insuranceExpiryDate);

		((TextView) _view.findViewById(R.id.etProviderType))
				.setText(getString(dataSingleton.getInstance().insuranceProviderType.equalsIgnoreCase("0") ? R.string.self : R.string.other));
		// Provider type "0" shows the self label and hides the other-holder block, and any other
		// value shows DOB and address.
		if (dataSingleton.getInstance().insuranceProviderType.equalsIgnoreCase("0")) {
			_view.findViewById(R.id.lytOther).setVisibility(View.GONE);
		} else {
			_view.findViewById(R.id.lytOther).setVisibility(View.VISIBLE);

			((TextView) _view.findViewById(R.id.etDOB))
					.setText(dataSingleton.getInstance().insuranceDOB);
			((TextView) _view.findViewById(R.id.etAddress))
					.setText(dataSingleton.getInstance().insuranceAddress);
		}
		

		// setViews has to run after container_cards is looked up, because it adds the card rows
		// into that container.
		setViews();

		return _view;
	}


	/**
	 * Shows the indicator here, and only the response callbacks of the request sent below hide it
	 * again.
	 */
	private void saveInsurance() {
		parent.showIndicator();

		JSONObject params = new JSONObject();

		String p_provider = dataSingleton.getInstance().insuranceProvider;
		String p_number = dataSingleton.getInstance().insuranceNumber;
		String p_holder = dataSingleton.getInstance().insuranceHolder;
		String p_groupPolicyNumber = dataSingleton.getInstance().insuranceGroupNumber;
		String insuranceProviderType = dataSingleton.getInstance().insuranceProviderType;

		String insuranceDOB = dataSingleton.getInstance().insuranceDOB;
		String insuranceAddress = dataSingleton.getInstance().insuranceAddress;
		String insuranceExpiryDate = dataSingleton.getInstance().insuranceExpiryDate;

		// Turns user-entered dates into the server form, so "03/15/1980" becomes "1980-03-15". A
		// value that cannot be parsed becomes "", which leaves its key out of the request.
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

		if (!TextUtils.isEmpty(dataSingleton.getInstance().insuranceDOB)) {
			try {
				Date dobDate = sdf.parse(dataSingleton.getInstance().insuranceDOB);
				SimpleDateFormat ssdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
				insuranceDOB = ssdf.format(dobDate);
			} catch (ParseException e) {
				e.printStackTrace();
				insuranceDOB = "";
			}
		}

		if (!TextUtils.isEmpty(dataSingleton.getInstance().insuranceExpiryDate)) {
			try {
				Date expiryDate = sdf.parse(dataSingleton.getInstance().insuranceExpiryDate);
				SimpleDateFormat ssdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
				insuranceExpiryDate = ssdf.format(expiryDate);
			} catch (ParseException e) {
				e.printStackTrace();
				insuranceExpiryDate = "";
			}
		}

		
		JSONArray attachments = new JSONArray();

		// Only cards with a finished upload are sent, and each one contributes the server file id
		// that uploadImage stored through setFilePath.
		for (Attachment a : dataSingleton.getInstance().insuranceCards) {
			
			if (a.isHasAttachment()) {
				attachments.put(a.getFilePath());
			}
		}



		// Any exception in this block is only logged, so the request still goes out with whatever
		// keys were put before it failed, for example when provider type is not a number.
		try {
			params.put("patient_id", dataSingleton.getInstance().currentPatient.getId());
			params.put("provider", p_provider);
			params.put("number", p_number);
			params.put("holder_name", p_holder);
			params.put("insurance_card", attachments);
			params.put("group_policy_number", p_groupPolicyNumber);
			params.put("provider_type", Integer.parseInt(insuranceProviderType));

			// dob and policy_end_at are sent only when the conversion above produced a value.
			if (!TextUtils.isEmpty(insuranceDOB))
				params.put("dob", insuranceDOB);
			params.put("policy_holder_address", insuranceAddress);
			if (!TextUtils.isEmpty(insuranceExpiryDate))
				params.put("policy_end_at", insuranceExpiryDate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Onboarding step 6 is recorded before the request, whatever the request's outcome turns
		// out to be.
		ARHTTPClient.updateCurrentOnboardingStep(6);

		// A policy that already has an id is updated, and anything else is created as a new
		// policy.
		if (policyData != null && policyData.getId() != null) {
			updateInsuranceData(params);
		} else {
			saveInsurance(params);
		}

	}

	/**
	 * Success needs a "result" field equal to "success" (case ignored). A missing field leaves
	 * result as "", which shows the retry dialog.
	 */
	private void saveInsurance(JSONObject params) {
		ARHTTPClient.post("policy", params,
				new JsonHttpResponseHandler() {
					
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						parent.hideIndicator();
						
						String result = "";
						try {
							result = response.getString("result");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						parent.hideIndicator();

						if(result.equalsIgnoreCase("success")) {


							if (isInsurance) {
								navigateToPayment();
							} else {
								navigateToDashboard();
							}

						} else {
							parent.simpleDialog("Please try again later");
						}


					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						parent.hideIndicator();
						parent.simpleDialog("Please try again later");
					}
				});
	}

	/**
	 * Handles the response the same way as the POST variant, but sends a PUT to the existing
	 * policy's path.
	 */
	private void updateInsuranceData(JSONObject params) {
		ARHTTPClient.put("policy/" + policyData.getId(), params,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  JSONObject response) {
						parent.hideIndicator();

						String result = "";
						try {
							result = response.getString("result");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						parent.hideIndicator();

						if(result.equalsIgnoreCase("success")) {

							if (isInsurance) {
								navigateToPayment();
							} else {
								navigateToDashboard();
							}

						} else {
							parent.simpleDialog("Please try again later");
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						parent.hideIndicator();
						parent.simpleDialog("Please try again later");
					}
				});
	}

	/**
	 * Records step 7, clears the back stack, refreshes constants, and shows AppFragment without a
	 * back-stack entry, so back cannot return here.
	 */
	private void navigateToDashboard() {
		ARHTTPClient.updateCurrentOnboardingStep(7);

		parent.popToRoot();
		parent.getConstants();
		parent.replaceFragmentNoBackstack(new AppFragment());
		parent.oneSignalSync();
	}

	/**
	 * PaymentFragment is pushed onto the back stack only after popToRoot, so back from payment
	 * returns to the root fragment.
	 */
	private void navigateToPayment() {
		ARHTTPClient.updateCurrentOnboardingStep(7);

		parent.popToRoot();
		((MainActivity) getActivity()).replaceFragmentAddBackstack(new PaymentFragment(false));
	}

	/**
	 * Rebuilds every card row from insuranceCards on each call. A thumbnail appears only when
	 * imagePath names a file that exists, and a card that is still uploading shows "Uploading..."
	 * in place of its file name.
	 */
	void setViews() {

		if (container_cards != null && container_cards.getChildCount() > 0) {
			container_cards.removeAllViews();
		}

		for (final Attachment att : dataSingleton.getInstance().insuranceCards) {
			
			int indx = dataSingleton.getInstance().insuranceCards.indexOf(att);
			
			View v = getLayoutInflater().inflate(R.layout.list_attachment3, null);
			((TextView)v.findViewById(R.id.file)).setText(att.getFileName());
			
			String path = "";
			if (att.imagePath != null) {
				path = att.imagePath;
			}
			
			File imgFile = new  File(path);
			if(imgFile.exists()){
				Bitmap bm = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
			    ((ImageView)v.findViewById(R.id.image)).setImageBitmap(bm);
			}
			
			if (att.isUploading()) {
				((TextView)v.findViewById(R.id.file)).setText("Uploading...");
			}
			v.findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The index is looked up when the button is tapped and kept for uploadImage,
					// which writes the upload result to that list position.
					editingIndex = dataSingleton.getInstance().insuranceCards.indexOf(att);
					editingType = att.getType();
					
					PickSetup setup = new PickSetup().setMaxSize(1000);
					PickImageDialog.build(setup).setOnPickCancel(new IPickCancel(){
			            @Override
			            public void onCancelClick(){}
			        }).show(parent);
					
				}
			});
			
			container_cards.addView(v);
		}
	}
	
	/**
	 * Sends the picked image as a multipart "file" with is_temp false. The card is marked as
	 * uploading and redrawn before the request. On success the card keeps the local path for its
	 * thumbnail, the returned file id, and a name such as "insurance_1.jpeg" for index 1.
	 */
	public void uploadImage(final String path) {

		parent.showIndicator();
		RequestParams params = new RequestParams();
		
		final File f = new File(path);
		
		try {
			// A missing file is only logged here, and the request is still posted without the file
			// part.
			params.put("file", new File(path), "image/jpeg");
			params.put("is_temp", Boolean.valueOf(false));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		dataSingleton.getInstance().insuranceCards.get(editingIndex).setUploading(true);
		setViews();

		ARHTTPClient.post("file", params, new JsonHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				parent.hideIndicator();

				dataSingleton.getInstance().insuranceCards.get(editingIndex).setUploading(false);
				dataSingleton.getInstance().insuranceCards.get(editingIndex).imagePath = path;
				dataSingleton.getInstance().insuranceCards.get(editingIndex).setHasAttachment(true);
				
				try {
					dataSingleton.getInstance().insuranceCards.get(editingIndex).setFilePath(response.getJSONObject("data").getJSONObject("file").getString("id"));
					dataSingleton.getInstance().insuranceCards.get(editingIndex).setFileName("insurance_" + editingIndex + ".jpeg");
				} catch (JSONException e) {
					// If the response lacks data.file.id, the card still counts as having an
					// attachment, but with an empty file path and name.
					e.printStackTrace();
					dataSingleton.getInstance().insuranceCards.get(editingIndex).setFilePath("");
					dataSingleton.getInstance().insuranceCards.get(editingIndex).setFileName("");
				}
				setViews();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				parent.hideIndicator();
				dataSingleton.getInstance().insuranceCards.get(editingIndex).setUploading(false);
				parent.simpleDialog("Please try again later");
				setViews();
			}
		});
	}
}
