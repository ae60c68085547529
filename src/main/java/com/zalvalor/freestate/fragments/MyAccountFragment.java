/*
 * Shows the signed-in patient's account profile from the shared dataSingleton and refreshes it
 * from the server. onCreateView wires the navigation buttons, fills the fields once from the
 * cached patient and sets up pull-to-refresh, while onStart posts getUserData to the main looper.
 * getUserData fetches the patient with its hcps, replaces currentPatient, stores the raw JSON in
 * TinyDB under "patient" and calls setData again. setData in turn asks getAvatar for the avatar
 * file URL, which downloadImage puts into the singleton before reloading the image. The loading
 * indicator is shown and hidden only while the singleton's hcpsArray is null.
 */
package com.zalvalor.freestate.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.models.Patient;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account screen built on MenuFragment, which supplies view, parent, navTitleName, loadImage,
 * baseInit and logoutPrompt.
 */
public class MyAccountFragment extends MenuFragment {

	AppFragment.Adapter adapter;

	View header;
	View footer;

	ListView listView;
	SwipeRefreshLayout swipeRefresh;

	ArrayList<JSONObject> data = new ArrayList<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_my_account, container, false);
		// The title passed here is empty; setHeaderTitle, called near the end of this method,
		// writes the real title.
		baseInit("", CURRENT_SECTION.ACCOUNT);

		view.findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				parent.replaceFragmentAddBackstack(new AccountEditFragment());
			}
		});

		view.findViewById(R.id.change).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChangePasswordFragment changePasswordFragment = new ChangePasswordFragment();
				changePasswordFragment.show(parent.getSupportFragmentManager(),
						"ChangePasswordFragment");
			}
		});

		// Hidden at first, but setHeaderTitle later makes this same view visible again and
		// attaches the options popup, so it ends up shown.
		view.findViewById(R.id.account).setVisibility(View.GONE);

		// Draws the avatar from whatever image source loadImage uses now; downloadImage calls this
		// again once a fresh URL arrives.
		loadImage((ImageView) view.findViewById(R.id.avatar));

		setupViews();
		// Fills the fields from the cached patient right away, so the screen has content before
		// the network refresh in onStart returns.
		setData();

		swipeRefresh = view.findViewById(R.id.swiperefresh);
		swipeRefresh.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Both callbacks of getUserData turn the spinner off, so a pull always ends
				// whether the request succeeds or fails.
				getUserData();

			}
		});
		setHeaderTitle();
		// The delete icon and the policy text open the same policy screen.
		view.findViewById(R.id.imgDeleteAccount).setOnClickListener(view -> {
			parent.replaceFragmentAddBackstack(new DeleteAccountPolicyFragment());
		});
		view.findViewById(R.id.tvViewPolicy).setOnClickListener(view -> {
			parent.replaceFragmentAddBackstack(new DeleteAccountPolicyFragment());
		});
		return view;
	}
	/**
	 * Builds a full-width confirmation dialog in which either button just dismisses it.
	 */
	private void deleteAccountConfirmation() {
		final Dialog dialog = new Dialog(parent);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.custom_dialog2);

		TextView txt_dia = (TextView) dialog.findViewById(R.id.txt_dia);
		txt_dia.setText(R.string.you_want_to_delete_account);

		Button btn_no = (Button) dialog.findViewById(R.id.btn_no);
		btn_no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Button btn_yes = (Button) dialog.findViewById(R.id.btn_yes);
		btn_yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// The params start as a copy of the window's current attributes, so applying them after
		// show() changes only the width and height.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.show();
		dialog.setCancelable(true);
		dialog.getWindow().setAttributes(lp);
	}
	@Override
	public void onStart() {
		super.onStart();

		// Posting defers the fetch until after onStart has returned and runs it on the UI thread.
		Handler delay = new Handler(Looper.getMainLooper());
		delay.post(new Runnable() {
			@Override
			public void run() {
				getUserData();
			}
		});
	}

	private void setHeaderTitle()
	{
		navTitleName.setText(getResources().getString(R.string.my_account));

		ImageView menu = view.findViewById(R.id.account);
		menu.setVisibility(View.VISIBLE);
		menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showMoreOptions(view);
			}
		});
		loadImage(menu);
	}

	/**
	 * Copies every profile field of dataSingleton's currentPatient into the layout and may start
	 * an avatar request.
	 */
	void setData(){
		// setData is also called from a network callback, and it needs an attached fragment for
		// getResources and getString.
		if (!isAdded()) {
			return;
		}
		((TextView) view.findViewById(R.id.tvName)).setText(dataSingleton.getInstance().currentPatient.getName());
		((TextView) view.findViewById(R.id.gender)).setText(TextUtils.isEmpty(dataSingleton.getInstance().currentPatient.getSex())? getString(R.string.gender_empty): dataSingleton.getInstance().currentPatient.getSex());
		((TextView) view.findViewById(R.id.dob)).setText(dateFormat(dataSingleton.getInstance().currentPatient.getDateOfBirth()));
		((TextView) view.findViewById(R.id.phone)).setText(dataSingleton.getInstance().currentPatient.getPhone());
		((TextView) view.findViewById(R.id.address1)).setText(dataSingleton.getInstance().currentPatient.getAddressLine1());
		((TextView) view.findViewById(R.id.address2)).setText(dataSingleton.getInstance().currentPatient.getAddressLine2());
		((TextView) view.findViewById(R.id.city)).setText(dataSingleton.getInstance().currentPatient.getCity());
		((TextView) view.findViewById(R.id.email)).setText(dataSingleton.getInstance().currentPatient.getEmail());

		String state = dataSingleton.getInstance().currentPatient.getState();
		String[] codes = getResources().getStringArray(R.array.state_codes);
		String[] names = getResources().getStringArray(R.array.state_names);

		// state_codes and state_names are parallel arrays. If the patient's state equals codes[3]
		// ignoring case, names[3] is shown. The loop has no break, so the last matching code wins,
		// and with no match the raw value stays.
		int index = 0;
		for (String code : codes){
			if (code.equalsIgnoreCase(state)){
				state = names[index];
			}
			index++;
		}

		((TextView) view.findViewById(R.id.zip)).setText(dataSingleton.getInstance().currentPatient.getZip());
		((TextView) view.findViewById(R.id.country)).setText(dataSingleton.getInstance().currentPatient.getCountry());
		// The state name is shown only when the country is "united states" in any letter case. For
		// any other country the fixed text is shown instead.
		if (dataSingleton.getInstance().currentPatient.getCountry().equalsIgnoreCase("united states")){
			((TextView) view.findViewById(R.id.state)).setText(state);
		} else {
			((TextView) view.findViewById(R.id.state)).setText("Not Applicable");
		}

		// timezones holds objects with "id" and "label". When an id matches the patient's value
		// ignoring case, its label is shown, and an entry missing either key is logged and
		// skipped.
		String curTimeZone = dataSingleton.getInstance().currentPatient.getTimezone();
		for (int i=0;i< dataSingleton.getInstance().timezones.length(); i++){
			try {
				JSONObject obj = dataSingleton.getInstance().timezones.getJSONObject(i);
				String id = obj.getString("id");
				String label = obj.getString("label");

				if (curTimeZone.equalsIgnoreCase(id)){
					curTimeZone = label;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		((TextView) view.findViewById(R.id.timezone)).setText(curTimeZone);

		String avatar = dataSingleton.getInstance().currentPatient.getAvatar();
		// With no avatar code, no request is made and the avatar keeps what loadImage drew
		// earlier.
		if (avatar != null && !avatar.isEmpty()){
			getAvatar(avatar);
		}
	}

	/**
	 * Turns an ISO date into US order, for example "1990-04-07" becomes "04/07/1990". A parse
	 * failure is logged and yields an empty string.
	 */
	private String dateFormat(String dateStr){
		DateFormat ip = new SimpleDateFormat("yyyy-MM-dd");
		DateFormat op = new SimpleDateFormat("MM/dd/yyyy");
		Date date = null;
		try {
			date = ip.parse(dateStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if (date == null) {
			return "";
		}
		return op.format(date);
	}

	/**
	 * Asks the server for file/<code>/download and expects
	 * {"result":"success","data":{"url":...}}.
	 */
	private void getAvatar(String avatarCode){
		RequestParams params = new RequestParams();

		ARHTTPClient.get("file/" + avatarCode + "/download", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
				Log.w("rsp", rsp.toString());

				// Starting from "" means a missing "result" key falls through to the non-success
				// path instead of throwing.
				String result = "";
				try {
					result = rsp.getString("result");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				new TinyDB(parent);
				// Mirrors the condition under which getUserData showed the indicator, so it is
				// hidden only when it was shown.
				if (dataSingleton.getInstance().hcpsArray == null){
					parent.hideIndicator();
				}

				if (result.equalsIgnoreCase("success")){
					try {
						JSONObject responseObj = rsp.getJSONObject("data");
						String imgURL = responseObj.getString("url");
						downloadImage(imgURL);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				if (dataSingleton.getInstance().hcpsArray == null){
					parent.hideIndicator();
				}
			}
		});
	}

	/**
	 * Records the image URL as the singleton's profileImage, then redraws the avatar so loadImage
	 * can pick up the new source.
	 */
	private void downloadImage(String imgURL){
		dataSingleton.getInstance().profileImage = imgURL;
		loadImage((ImageView) view.findViewById(R.id.avatar));
	}

	private void getUserData(){
		RequestParams params = new RequestParams();
		if (dataSingleton.getInstance().hcpsArray == null){
			parent.showIndicator();
		}

		// The request sends no parameters; the patient id and with_hcps=true are carried in the
		// path itself.
		ARHTTPClient.get("patient/" + dataSingleton.getInstance().currentPatient.getId() + "?with_hcps=true", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
				Log.w("rsp", rsp.toString());

				String result = "";
				try {
					result = rsp.getString("result");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// The spinner stops before the result is checked, so a non-success reply also ends
				// the refresh.
				if (swipeRefresh != null && swipeRefresh.isRefreshing()){
					swipeRefresh.setRefreshing(false);
				}

				TinyDB tinyDB = new TinyDB(parent);
				if (dataSingleton.getInstance().hcpsArray == null){
					parent.hideIndicator();
				}

				if (result.equalsIgnoreCase("success")){
					try {
						JSONObject responseObj = rsp.getJSONObject("data");
						// The patient object is parsed into a Patient and replaces currentPatient.
						// Its raw JSON is saved so later reads can restore it, and setData then
						// redraws every field. If "data" or "patient" is missing, the exception
						// leaves the singleton unchanged.
						Patient updatedPatient =  new Gson().fromJson(responseObj.getJSONObject("patient").toString(), Patient.class);
						dataSingleton.getInstance().currentPatient = updatedPatient;
						tinyDB.putString("patient", responseObj.getJSONObject("patient").toString());
						setData();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				if (dataSingleton.getInstance().hcpsArray == null){
					parent.hideIndicator();
				}

				if (swipeRefresh != null && swipeRefresh.isRefreshing()){
					swipeRefresh.setRefreshing(false);
				}
			}
		});
	}

	/**
	 * Opens the account options popup just below the tapped icon; each entry closes it before
	 * acting.
	 */
	private void showMoreOptions(View ivOther) {
		LayoutInflater inflater = (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.layout_menu_my_account, null);
		final PopupWindow popupWindow = new PopupWindow(view, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// An empty background together with outside-touchable lets a touch outside the popup
		// dismiss it.
		Drawable background = new BitmapDrawable();
		popupWindow.setBackgroundDrawable(background);
		popupWindow.setOutsideTouchable(true);
		popupWindow.getContentView().findViewById(R.id.lytMyDocument).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				popupWindow.dismiss();
				parent.replaceFragmentAddBackstack(new MyDocumentFragment());
			}
		});
		popupWindow.getContentView().findViewById(R.id.lytHospital).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				popupWindow.dismiss();
				showFragment2(new HospitalPatientDashboardFragment());
			}
		});
		popupWindow.getContentView().findViewById(R.id.lytLogout).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// The logout prompt is opened first and the popup is closed afterwards.
				logoutPrompt();
				popupWindow.dismiss();
			}
		});
		popupWindow.showAsDropDown(ivOther);
	}

	private void setupViews(){
	}

}
