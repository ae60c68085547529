/*
 * Shows a patient's blood-pressure thresholds and the alerts raised against them in one
 * RecyclerView, ten alerts per page. onCreateView wires the list and fetches the threshold object,
 * and onStart posts the alert fetch to the main thread. The two responses can arrive in either
 * order, and each one only updates shared fragment fields and refreshes the current adapter.
 * Alerts go into alerts, setCurrentPaging derives the page count and clamps currentPage, and
 * setDataFromPaging copies the current page's slice into alertsFiltered. The adapter shows that
 * slice below a header row holding the thresholds, the page label and the arrow buttons.
 */
package com.zalvalor.freestate.fragments;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.zalvalor.freestate.utils.GlobalMethods;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThreshholdsFragment extends Fragment{

	View view;
	MainActivity parent;
	/**
	 * Threshold values from the server, read by the header row on each bind. It is an empty object
	 * until the threshold response arrives, so until then the header's getString calls throw and
	 * its range texts stay unset.
	 */
	JSONObject bloodPressureThreshold = new JSONObject();
	/**
	 * Pages are 1-based; currentPage is kept when a new alert list arrives, lowered only past the last page.
	 */
	int currentPage = 1;
	int totalPages = 0;
	int totalItems = 0;
	/**
	 * Alerts per page; both paging methods derive the page count and the slice bounds from it.
	 */
	int MAXPERPAGE = 10;
	String pageTitle = "";
	/**
	 * Set by setCurrentPaging and setDataFromPaging, and checked by the header arrow listeners
	 * before they navigate.
	 */
	boolean nextPageEnabled = false;
	boolean prevPageEnabled = false;
	/**
	 * alerts holds every alert from the last response; alertsFiltered holds only the current page
	 * and is the list the adapter shows once alerts have loaded.
	 */
	ArrayList<JSONObject> alerts = new ArrayList<>();
	ArrayList<JSONObject> alertsFiltered = new ArrayList<>();
	RecyclerViewAdapter adapter;
	View header;
	RecyclerView listView;
	private RecyclerView.LayoutManager mLayoutManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parentdata,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_threshholds, parentdata,
				false);
		parent = (MainActivity) getActivity();
		listView = (RecyclerView)view.findViewById(R.id.listView);
		listView.setHasFixedSize(true);
		setupViews();
		getThresholdsData();
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Posting to the main looper runs the alert request after onStart returns; it runs again
		// on every start, so returning to the fragment refetches the alerts.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				getThresholds();
			}
		});
	}


	private void setupViews() {
		header = (LinearLayout) parent.getLayoutInflater().inflate(
				R.layout.list_mydoctors_header, null);
		listView.setHasFixedSize(true);


		mLayoutManager = new LinearLayoutManager(parent, LinearLayoutManager.HORIZONTAL, false);
		// Returning false from both overloads keeps the list from scrolling itself when a child
		// asks to be brought on screen, for example when a view inside it takes focus.
		listView.setLayoutManager(new LinearLayoutManager(parent) {
			@Override
			public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate) {
				return false;
			}

			@Override
			public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate, boolean focusedChildVisible) {
				return false;
			}
		});
		// Until the alert response arrives, the adapter shows the still-empty alerts list, which
		// gives just the header row.
		adapter = new RecyclerViewAdapter(alerts,parent);
		listView.setAdapter(adapter);
	}

	private void getThresholds() {
		RequestParams params = new RequestParams();
		// The patient id comes from the singleton's current patient, which must already be set
		// when this request runs.
		ARHTTPClient.get("vitals/blood-pressure/alerts?patient="+dataSingleton.getInstance().currentPatient.getId(), params,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  JSONObject response) {
						Log.w("rsp",response.toString());
						// result stays empty if the key is missing, so a response without a
						// success result leaves the list unchanged.
						String result = "";
						try {
							result = response.getString("result");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						TinyDB tinyDB = new TinyDB(parent);
						if (result.equalsIgnoreCase("success")) {
							try {
								JSONObject data = response.getJSONObject("data");
								JSONArray blood_pressure_alert_array = data.getJSONArray("blood_pressure_alert");
								if (blood_pressure_alert_array == null){
									blood_pressure_alert_array = new JSONArray();
								}
								ArrayList<JSONObject> list = new ArrayList<>();
								for (int i = 0; i < blood_pressure_alert_array.length(); i++) {
									// A malformed element is skipped and the rest are kept.
									try {
										list.add(blood_pressure_alert_array.getJSONObject(i));
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								// Order matters here. handlePatientData binds a new adapter to
								// alertsFiltered, setCurrentPaging computes totalPages and clamps
								// currentPage, and setDataFromPaging then fills alertsFiltered, so
								// notifyDataSetChanged redraws with the new page and header.
								alerts = list;
								handlePatientData();
								setCurrentPaging();
								setDataFromPaging();
								adapter.notifyDataSetChanged();
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
										  Throwable throwable, JSONObject errorResponse) {

					}
				});
	}

	private void getThresholdsData() {
		RequestParams params = new RequestParams();
		ARHTTPClient.get("vitals/blood-pressure/threshold?patient="+dataSingleton.getInstance().currentPatient.getId(), params,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  JSONObject response) {
						Log.w("rsp",response.toString());
						String result = "";
						try {
							result = response.getString("result");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (result.equalsIgnoreCase("success")) {
							try {
								JSONObject data = response.getJSONObject("data");
								JSONObject blood_pressure_threshold = data.getJSONObject("blood_pressure_threshold");
								// Only the field is replaced; the header reads it on its next
								// bind, which notifyDataSetChanged triggers.
								bloodPressureThreshold = blood_pressure_threshold;
								adapter.notifyDataSetChanged();
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
										  Throwable throwable, JSONObject errorResponse) {

					}
				});
	}

	/**
	 * Fills alertsFiltered in place rather than assigning a new list, because the adapter holds a
	 * reference to that same list object. For example, with 23 alerts on page 3: start = 30 - 10 =
	 * 20, end = 30 exceeds 22 and so becomes 23, and subList(20, 23) gives the last 3 alerts.
	 */
	private void setDataFromPaging() {
		alertsFiltered.clear();
		ArrayList<JSONObject> arrayList = new ArrayList<>();
		if (totalItems > 0){
			pageTitle = "Page " + currentPage + " of " + totalPages;
			if (currentPage < totalPages){
				nextPageEnabled = true;
			}
			int start = (currentPage*MAXPERPAGE)-MAXPERPAGE;
			int end = (currentPage*MAXPERPAGE);
			if (end > totalItems-1){
				end = totalItems;
			}
			arrayList = new ArrayList<>(alerts.subList(start,end));
			if (currentPage > 1){
				prevPageEnabled = true;
			}
		}
		else {
			prevPageEnabled = false;
			nextPageEnabled = false;
			pageTitle = "Page 1 of 1";
		}
		alertsFiltered.clear();
		for (int i = 0; i < arrayList.size(); i++) {
			alertsFiltered.add(arrayList.get(i));
		}
	}

	/**
	 * Derives the page count by rounding up. 23 alerts give 23 / 10 = 2 full pages plus 1 for the
	 * remainder of 3, so 3 pages; 20 alerts give exactly 2. An empty list shows Page 1 of 1 and
	 * leaves totalPages and currentPage as they were.
	 */
	private void setCurrentPaging() {
		totalItems = alerts.size();
		if (totalItems > 0){
			totalPages = totalItems/MAXPERPAGE;
			if (totalItems%MAXPERPAGE >= 1){
				totalPages = totalPages+1;
			}
			if (currentPage > totalPages){
				currentPage = totalPages;
			}
			pageTitle = "Page " + currentPage + " of " + totalPages;
			if (currentPage < totalPages){
				nextPageEnabled = true;
			}
			if (currentPage > 1){
				prevPageEnabled = true;
			}
		}
		else {
			prevPageEnabled = false;
			nextPageEnabled = false;
			pageTitle = "Page 1 of 1";
		}
	}

	/**
	 * Replaces the adapter set up in setupViews; the fragment's adapter field now points at this
	 * one, and the paging and threshold callbacks notify it.
	 */
	private void handlePatientData() {
		adapter = new RecyclerViewAdapter(alertsFiltered,parent);
		listView.setAdapter(adapter);
	}

	/**
	 * Row 0 is always the header and rows 1 to n are the items, so getItemCount adds one and item
	 * binding reads index position - 1. The adapter reads the paging state and the thresholds
	 * straight from the enclosing fragment.
	 */
	public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {
		private static final int TYPE_HEADER = 0, TYPE_ITEM = 1;
		private Context context;
		private ArrayList<JSONObject> recyclerViewItems;

		public RecyclerViewAdapter(ArrayList<JSONObject> recyclerViewItems , Context context){
			this.context = context;
			this.recyclerViewItems = recyclerViewItems;
		}

		@Override
		public RecyclerViewAdapter.ViewHolder onCreateViewHolder(
				ViewGroup parent, int viewType) {

			View itemView;
			RecyclerViewAdapter.ViewHolder vh = null;
			if (viewType == TYPE_HEADER) {
				itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_alerts_header, parent, false);
				vh = new ViewHolderHeader(itemView);
			} else {
				itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_alerts_item, parent, false);
				vh = new ViewHolder(itemView);
			}
			return vh;
		}

		@Override
		public int getItemViewType(int position) {
			if (isPositionHeader(position))
				return TYPE_HEADER;
			return TYPE_ITEM;
		}

		private boolean isPositionHeader(int position) {
			return position == 0;
		}

		class ViewHolder extends RecyclerView.ViewHolder {
			public TextView title, field1, field2, field3, field4, tvDate, tvTime;
			public LinearLayout back;

			public ViewHolder(View itemView) {
				super(itemView);
				field1 = itemView.findViewById(R.id.field1);
				field2 = itemView.findViewById(R.id.field2);
				field3 = itemView.findViewById(R.id.field3);
				field4 = itemView.findViewById(R.id.field4);
				title = itemView.findViewById(R.id.title);
				back = itemView.findViewById(R.id.back);
				tvDate = itemView.findViewById(R.id.tvDate);
				tvTime = itemView.findViewById(R.id.tvTime);
			}
		}

		/**
		 * Extends the item holder so onCreateViewHolder can return either type as a ViewHolder;
		 * onBindViewHolder tells them apart with instanceof.
		 */
		class ViewHolderHeader extends RecyclerViewAdapter.ViewHolder {
			public TextView empty ,tvSystolicData,tvDiastolicData,tvHeartRateData,currentPageLabel;
			public ImageView leftBtn,rightBtn;
			public EditText searchfield;
			public Button search;

			public ViewHolderHeader(View itemView) {
				super(itemView);
				empty = (TextView) itemView.findViewById(R.id.empty);
				tvSystolicData = (TextView) itemView.findViewById(R.id.tvSystolicData);
				tvDiastolicData = (TextView) itemView.findViewById(R.id.tvDiastolicData);
				tvHeartRateData = (TextView) itemView.findViewById(R.id.tvHeartRateData);
				leftBtn = (ImageView) itemView.findViewById(R.id.leftarrow);
				rightBtn = (ImageView) itemView.findViewById(R.id.rightarrow);
				currentPageLabel = (TextView) itemView.findViewById(R.id.currentPage);
			}
		}

		@Override
		public void onBindViewHolder(final RecyclerViewAdapter.ViewHolder holder,
									 final int position) {

			if (holder instanceof ViewHolderHeader) {
				ViewHolderHeader VHheader = (ViewHolderHeader) holder;
				// The empty label shows when the current page list has no items, which is also the
				// case before the alerts load.
				if (recyclerViewItems.size() < 1) {
					VHheader.empty.setVisibility(View.VISIBLE);
				} else
					VHheader.empty.setVisibility(View.GONE);

				try {
					String field2 = bloodPressureThreshold.getString("min_systolic");
					String field4 = bloodPressureThreshold.getString("min_diastolic");
					String field3 = bloodPressureThreshold.getString("min_heart_rate");
					String systolic = bloodPressureThreshold.getString("max_systolic");
					String diastolic = bloodPressureThreshold.getString("max_diastolic");
					String heart_rate = bloodPressureThreshold.getString("max_heart_rate");
					// Each range is shown as max-min; for example, max_systolic 140 and
					// min_systolic 90 show as 140-90. If any of the six keys is missing, none of
					// the three texts is set.
					VHheader.tvSystolicData.setText(systolic+"-"+field2);
					VHheader.tvDiastolicData.setText(diastolic+"-"+field4);
					VHheader.tvHeartRateData.setText(heart_rate+"-"+field3);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				VHheader.currentPageLabel.setText(pageTitle);

				// Listeners are set again on each bind; the flags are checked here, and the page
				// bounds are checked again inside the navigate methods.
				VHheader.leftBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (prevPageEnabled) {
							navigateToPreviousPage();
						}
					}
				});

				VHheader.rightBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (nextPageEnabled) {
							navigateToNextPage();
						}
					}
				});
			}
			else {
				ViewHolder Holder = holder;
				// Item rows start at adapter position 1, hence the offset.
				JSONObject mydoctor = recyclerViewItems.get(position - 1);
				try {
					String doctorCurrent = mydoctor.getString("field");
					// Known field keys get display labels; any other value is shown as received.
					switch (doctorCurrent) {
						case "systolic":
							doctorCurrent = "Systolic";
							break;
						case "diastolic":
							doctorCurrent = "Diastolic";
							break;
						case "heart_rate":
							doctorCurrent = "Heart Rate";
							break;
					}

					Holder.field1.setText(doctorCurrent);
					Holder.field1.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
				} catch (JSONException e) {
					Holder.field1.setText("");
				}
				try {
					String field2 = mydoctor.getString("min_value");;
					String field3 = mydoctor.getString("max_value");
					Holder.field2.setText(field2 + " - " + field3);
				} catch (JSONException e) {
					Holder.field2.setText("");
				}
				try {
					JSONObject entry = mydoctor.getJSONObject("entry");;
					// getInt throws if any of the three values is missing; field3 and field4
					// are then cleared.
					int systolic = entry.getInt("systolic");
					int diastolic = entry.getInt("diastolic");
					int heart_rate = entry.getInt("heart_rate");
					Holder.field4.setText(systolic+"/"+diastolic);
					Holder.field3.setText(""+heart_rate);
				}
				catch (JSONException e){
					Holder.field4.setText("");
					Holder.field3.setText("");
				}
				try {
					JSONObject entry = mydoctor.getJSONObject("entry");;
					// date_time is in seconds, so it is multiplied by 1000 for Date's
					// milliseconds, then formatted in the patient's time zone rather than the
					// device's.
					long secVal = entry.getLong("date_time");
					TimeZone timeZone = TimeZone.getTimeZone(dataSingleton.getInstance().currentPatient.getTimezone());
					final Date date = new Date(secVal*1000);
					final SimpleDateFormat sdf = new SimpleDateFormat(GlobalMethods.DATE_FORMAT_MMM_DD_YYYY,Locale.US);
					final SimpleDateFormat sdf1 = new SimpleDateFormat(GlobalMethods.DATE_FORMAT_KK_MM,Locale.US);
					sdf.setTimeZone(timeZone);
					sdf1.setTimeZone(timeZone);
					String source = mydoctor.getString("source");
					String tvDateData = sdf.format(date);
					String tvTimeData = sdf1.format(date);
					// Known source keys map to display names; an unknown source is shown
					// unchanged.
					switch (source) {
						case "web":
							source = "Manual (Web)";
							break;
						case "app":
							source = "Manual (App)";
							break;
						case "healthkit":
							source = "HealthKit";
							break;
						case "googlefit":
							source = "Google Fit";
							break;
						case "samsunghealth":
							source = "Samsung Health";
							break;
					}

					Holder.title.setText(source);
					Holder.tvDate.setText(tvDateData);
					Holder.tvTime.setText(tvTimeData);
				} catch (JSONException e) {
					Holder.title.setText("");
				}
			}
		}

		/**
		 * Moves back one page, then reruns the same paging steps as a fresh response, so the
		 * label, the flags and the slice agree before the list is redrawn.
		 */
		private void navigateToPreviousPage() {
			if (currentPage > 1){
				currentPage = currentPage-1;
				setCurrentPaging();
				setDataFromPaging();
				adapter.notifyDataSetChanged();
			}
		}

		/**
		 * Same steps as navigateToPreviousPage, bounded by totalPages.
		 */
		private void navigateToNextPage() {
			if (currentPage < totalPages){
				currentPage = currentPage+1;
				setCurrentPaging();
				setDataFromPaging();
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		public int getItemCount() {
			return recyclerViewItems.size()+1;
		}
	}
}
