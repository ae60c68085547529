/*
 * Lists the signed-in owner account and its kid accounts from a sign-up response handed in through
 * the constructor, and opens the app for whichever one is tapped. onCreateView sends the user back
 * to onboarding when no response is present. Otherwise setUpUiViews parses the response in
 * setUpData, and setDatToList binds the resulting list. A tap on a row calls navigateToDashboard,
 * which makes that patient current, stores its token and patient JSON with TinyDB, and replaces
 * this fragment with the main app fragment.
 */
package com.zalvalor.freestate.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.models.Patient;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserListAccountFragment extends Fragment {

	public View view;
	MainActivity parent;
	JSONObject data ;
	List<Patient> mList;
	UserListAdapter adapter;
	private RecyclerView.LayoutManager mLayoutManager;
	RecyclerView listView;
	SwipeRefreshLayout swipeRefresh;

	/**
	 * The response is passed through the constructor, so a fragment recreated by the system
	 * through the no-arg path does not get it and goes back to the sign-in screen.
	 */
	public UserListAccountFragment() {
	}

	/**
	 * Expects the response to hold data.token, data.patient and data.kid_list; setUpData reads all
	 * three.
	 */
	public UserListAccountFragment(JSONObject signupResponce) {
		data = signupResponce;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_user_list_account, container, false);
		parent = (MainActivity) getActivity();
		if (data == null) {
			parent.replaceFragmentNoBackstack(new OnboardingIntroFragment());
			return view;
		}
		setUpUi();
		return view;
	}

	private void setUpUi() {
		setHeader();
		setUpUiViews();
	}

	/**
	 * The owner is parsed from data.patient and given data.token, and the kids are parsed by Gson
	 * from data.kid_list. The owner is then inserted at index 0, which the adapter labels as the
	 * owner. If a key is missing, the exception is caught and the list is never attached, so the
	 * screen stays empty.
	 */
	private void setUpData() {
		try {
			mList = new ArrayList<>();
			String token = data.getJSONObject("data").getString("token");
			final Gson gson = new Gson();
			JSONObject patient = data.getJSONObject("data").getJSONObject("patient");
			Patient selected = gson.fromJson(patient.toString(), Patient.class);
			selected.setToken(token);
			mList = gson.fromJson(data.getJSONObject("data").get("kid_list").toString(), new TypeToken<ArrayList<Patient>>(){}.getType());;
			Log.e("===mList Size===","============mList Size 1============ "+mList.size());
			mList.add(0, selected);
			Log.e("===mList Size===","============mList Size 2============ "+mList.size());
			setDatToList();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Compares by reference with mList.get(0) to tell the owner from a kid. The singleton, the
	 * token and the logged-in flag are written before the app fragment replaces this one without a
	 * back stack entry.
	 */
	private void navigateToDashboard(Patient selected) {
		try {
			dataSingleton.getInstance().currentPatient = selected;
			TinyDB tinyDB = new TinyDB(parent);
			tinyDB.putString("token",selected.getToken());
			tinyDB.putBoolean("logged_in",true);
			// The chosen account's patient JSON is stored, so the next launch opens it again.
			tinyDB.putString("patient", selected == mList.get(0) ? data.getJSONObject("data").getJSONObject("patient").toString() : new Gson().toJson(selected));
			parent.getConstants();
			parent.replaceFragmentNoBackstack(new AppFragment());
			parent.oneSignalSync();
			dataSingleton.getInstance().connectAbly();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void setHeader() {
		View header = view.findViewById(R.id.head_back);
		header.setOnClickListener(new View.OnClickListener() {
			@Override	
			public void onClick(View v) {
				// The back control only pops the back stack; nothing stored for sign-in is touched
				// here.
				parent.getSupportFragmentManager().popBackStack();
			}
		});
	}

	private void setUpUiViews() {

		swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);

		swipeRefresh.setColorSchemeResources(R.color.refresh_progress_1,
				R.color.refresh_progress_2, R.color.refresh_progress_3);

		// Refresh does not refetch anything: it stops the spinner at once and rebinds the list
		// already built from the constructor's response.
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				swipeRefresh.setRefreshing(false);
				setDatToList();
			}
		});

		listView = (RecyclerView) view.findViewById(R.id.listView);
		listView.setHasFixedSize(true);
		setUpData();
	}

	/**
	 * Creates a new layout manager and adapter on each call, so a refresh rebinds from scratch,
	 * and then scrolls toward the end of the list.
	 */
	private void setDatToList() {
		mLayoutManager = new LinearLayoutManager(parent, LinearLayoutManager.HORIZONTAL, false);
		listView.setLayoutManager(new LinearLayoutManager(parent));
		adapter = new UserListAdapter(parent, mList);
		listView.setAdapter(adapter);
		listView.smoothScrollToPosition(mList.size());
	}


	public class UserListAdapter extends RecyclerView.Adapter<UserListAdapter.ViewHolder> {

		private List<Patient> mItems;
		private Context mContext;

		public UserListAdapter(Context context, List<Patient> list) {
			mItems = list;
			mContext = context;
		}


		@Override
		public UserListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_user_account_login, parent, false);
			ViewHolder vh = new ViewHolder(v);
			v.setTag(vh);
			return vh;
		}

		@Override
		public void onBindViewHolder(final UserListAdapter.ViewHolder holder, final int pos) {
			final Patient item = mItems.get(pos);
			// Position 0 is the owner placed first by setUpData, so only that row gets the owner
			// suffix.
			holder.tvTitle.setText(pos == 0 ? item.getName() + "(Owner)":item.getName() );
			holder.tvTitle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					navigateToDashboard(item);
				}
			});
		}

		@Override
		public int getItemCount() {
			return mItems.size();
		}

		public class ViewHolder extends RecyclerView.ViewHolder {
			private TextView tvTitle;

			public ViewHolder(View v) {
				super(v);
				tvTitle = (TextView) v.findViewById(R.id.tvTitle);
			}
		}
	}
}
