/*
 * Shows the current patient's doctors as a vertical list with the primary doctor first, and sends
 * taps on each row to removal, primary-doctor editing, chat, payment or appointment booking. On
 * start and on pull-to-refresh, getUserData fetches the patient with their doctors, stores the
 * patient in the shared dataSingleton and in TinyDB, rebuilds the singleton's doctor list through
 * setupHCPs, and then calls handleHCPData. handleHCPData copies that list into the data field and
 * reattaches the adapter. The isFromMenu flag is kept in the fragment arguments, and it decides
 * whether tapping a row opens chat or an appointment slot picker.
 */
package com.zalvalor.freestate.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.ChatActivity;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.application.Global;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.models.HCP;
import com.zalvalor.freestate.models.Patient;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.zalvalor.freestate.utils.GlobalMethods;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyDoctorListFragment extends Fragment {

    public View view;
    MainActivity parent;
    RecyclerView listView;
    RecyclerViewAdapter adapter;

    /**
     * Backing list passed by reference to every adapter this fragment creates; handleHCPData
     * clears and refills it in place rather than replacing it.
     */
    ArrayList<HCP> data = new ArrayList<>();
    private RecyclerView.LayoutManager mLayoutManager;

    SwipeRefreshLayout swipeRefresh;
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Disk caching lets rows that rebind the same avatar URL reuse the earlier download.
     */
    DisplayImageOptions options = new DisplayImageOptions.Builder()
                                          .cacheOnDisk(true)
                                          .build();
    /**
     * True when created by the doctors tab pager; row taps then lead to chat or payment instead of
     * appointment booking.
     */
    private boolean isFromMenu;

    /**
     * No-argument constructor used when the system recreates the fragment; isFromMenu is then read
     * back from the arguments in onCreate.
     */
    public MyDoctorListFragment() {
    }

    /**
     * The flag goes into both the field and the arguments bundle, so a recreated instance built
     * through the empty constructor gets the same value in onCreate.
     */
    public MyDoctorListFragment(boolean isFromMenu) {
        this.isFromMenu = isFromMenu;
        Bundle args = new Bundle();
        args.putBoolean("isFromMenu", isFromMenu);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) isFromMenu = getArguments().getBoolean("isFromMenu");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        view = inflater.inflate(R.layout.fragment_my_doctor_list, container, false);
        // The activity is reached through the parent fragment, so this fragment must be nested in
        // another fragment whose activity is a MainActivity.
        parent = (MainActivity) getParentFragment().getActivity();
        listView = (RecyclerView) view.findViewById(R.id.listView);
        listView.setHasFixedSize(true);
        setupViews();
        // Doctors cached from an earlier fetch are shown at once, before the fetch started from
        // onStart replaces them.
        if (dataSingleton.getInstance().hcpsArray != null)
            handleHCPData();
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);

        swipeRefresh.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2,
                R.color.refresh_progress_3);
        // Pull-to-refresh reruns the full patient fetch; both response callbacks stop the spinner.
        swipeRefresh.setOnRefreshListener(this::getUserData);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Posting to the main looper runs the fetch after onStart returns rather than inside it.
        Handler mHandler = new Handler(Looper.getMainLooper());

        Runnable mRunnable = new Runnable() {
            @Override
            public void run() {
                getUserData();
            }
        };

        mHandler.post(mRunnable);
    }

    /**
     * Asks for confirmation before removing the doctor at index in data, and only the yes button
     * sends the delete request. The index is read from data when yes is tapped, so it must still
     * point at the same doctor then.
     */
    private void deleteDoctor(final int index) {
        final Dialog dialog = new Dialog(parent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog2);

        TextView txt = dialog.findViewById(R.id.txt_dia);
        txt.setText("ARE YOU SURE YOU WANT TO REMOVE THIS DOCTOR?");

        Button btn_no = dialog.findViewById(R.id.btn_no);
        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                adapter.notifyDataSetChanged();
            }
        });

        Button btn_yes = dialog.findViewById(R.id.btn_yes);
        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                adapter.notifyDataSetChanged();
                deleteDoctorConfirm(data.get(index));
            }
        });

        // A full-width, content-height size is copied onto the dialog's window attributes and
        // applied once the dialog is showing.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.show();
        dialog.setCancelable(true);

        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Sends a DELETE for the link between the current patient and this doctor, e.g. patient 12 and
     * doctor 5 give patient/12/hcp/5, with a one-space reason. A "success" result refetches the
     * patient so the list drops the doctor; any other result only hides the indicator, and a
     * failure shows the server's error text in a dialog.
     */
    private void deleteDoctorConfirm(HCP hcp) {
        RequestParams params = new RequestParams();
        params.put("reason", " ");

        parent.showIndicator();
        ARHTTPClient.delete(
                "patient/" + dataSingleton.getInstance().currentPatient.getId() + "/hcp/" + hcp.id, params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
                        String result = "";
                        TinyDB dataDb = new TinyDB(parent);
                        Log.w("rsp", rsp.toString());
                        try {
                            // A missing result key leaves result empty, so the check below treats
                            // the response as unsuccessful.
                            result = rsp.getString("result");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        parent.hideIndicator();
                        if (result.equalsIgnoreCase("success"))
                            getUserData();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                          org.json.JSONObject errorResponse) {
                        parent.hideIndicator();
                        parent.simpleDialog(Global.getErrorString(errorResponse));
                    }
                });

    }

    /**
     * Builds a new adapter over the shared data list and attaches it with a vertical
     * LinearLayoutManager; handleHCPData calls this again after each rebuild instead of notifying
     * the old adapter.
     */
    private void setupViews() {
        listView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(parent, LinearLayoutManager.HORIZONTAL, false);
        listView.setLayoutManager(new LinearLayoutManager(parent));

        adapter = new RecyclerViewAdapter(data, parent);
        listView.setAdapter(adapter);
    }

    /**
     * Fetches the current patient with doctors embedded through with_hcps=true. The blocking
     * indicator is shown only when no doctor list has been loaded yet, so later refreshes run
     * without it.
     */
    private void getUserData()
    {
        RequestParams params = new RequestParams();
        if (dataSingleton.getInstance().hcpsArray == null)
            parent.showIndicator();
        ARHTTPClient.get("patient/" + dataSingleton.getInstance().currentPatient.getId() + "?with_hcps=true", params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
                        String result = "";
                        Log.e("=====rsp=====", "=====getUserData=====" + rsp.toString());
                        try {
                            result = rsp.getString("result");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        TinyDB dataDb = new TinyDB(parent);
                        // This null check runs before setupHCPs can fill hcpsArray, so it hides
                        // the indicator exactly when the request showed it.
                        if (dataSingleton.getInstance().hcpsArray == null)
                            parent.hideIndicator();
                        // Stops the pull-to-refresh spinner whether the fetch came from a swipe or
                        // from onStart.
                        if (swipeRefresh != null && swipeRefresh.isRefreshing())
                            swipeRefresh.setRefreshing(false);

                        if (result.equalsIgnoreCase("success")) {
                            JSONObject data;
                            JSONArray arr;
                            try {
                                // The server's patient object replaces currentPatient and is also
                                // saved as JSON under the "patient" key in TinyDB.
                                data = rsp.getJSONObject("data");

                                Patient patient =
                                        new Gson().fromJson(data.getJSONObject("patient").toString(), Patient.class);
                                dataSingleton.getInstance().currentPatient = patient;
                                dataDb.putString("patient", data.getJSONObject("patient").toString());

                                // org.json's getJSONArray throws when hcps is missing or is not an
                                // array, so such a response skips the list update through the
                                // catch below.
                                arr = data.getJSONObject("patient").getJSONArray("hcps");
                                if (arr == null)
                                    arr = new JSONArray();
                                // Order matters: the raw array is stored and setupHCPs runs before
                                // handleHCPData reads hcpsArray.
                                dataSingleton.getInstance().hcps = arr;
                                dataSingleton.getInstance().setupHCPs();
                                handleHCPData();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                        if (dataSingleton.getInstance().hcpsArray == null)
                            parent.hideIndicator();
                        if (swipeRefresh != null && swipeRefresh.isRefreshing())
                            swipeRefresh.setRefreshing(false);
                    }
                });
    }

    /**
     * Passes the arguments to loadImage2 in its (view, url) order.
     */
    private void downloadImage(String url, final ImageView imgv) {
        loadImage2(imgv, url);
    }

    /**
     * Resolves an avatar file id to a download URL through file/<id>/download, then loads that URL
     * into imgv. Failures and non-success results leave the view unchanged.
     */
    private void getAvatar(String avatar, final ImageView imgv)
    {
        RequestParams params = new RequestParams();

        ARHTTPClient.get("file/" + avatar + "/download", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject rsp) {
                String result = "";
                Log.w("rsp", rsp.toString());
                try {
                    result = rsp.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (result.equalsIgnoreCase("success")) {
                    JSONObject data;
                    try {
                        data = rsp.getJSONObject("data");
                        String url = data.getString("url");
                        downloadImage(url, imgv);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

            }
        });
    }

    /**
     * Rebuilds data from hcpsArray with the primary doctor first and the rest in their original
     * order, e.g. [A, B(primary), C] becomes [B, A, C]. If more than one item is primary, only the
     * last of them is added. An empty hcpsArray leaves data empty, and hcpsArray must be non-null
     * when this runs.
     */
    private void handleHCPData() {
        data.clear();
        if (dataSingleton.getInstance().hcpsArray.size() > 0) {
            HCP primaryHCP = null;

            // The primary doctor is moved to the top of the list
            for (HCP item : dataSingleton.getInstance().hcpsArray) {
                if (item.is_primary) {
                    primaryHCP = item;
                    continue;
                }
                data.add(item);
            }
            if (primaryHCP != null)
                data.add(0, primaryHCP);
        }

        // Reattaching an adapter makes the list redraw with the rebuilt data.
        setupViews();
    }

    public void showFragment2(final Fragment f) {
        parent.replaceFragmentNoBackstack(f);
    }

    /**
     * Shows the cached profile bitmap at once when there is one. If a profile image URL is set, it
     * then loads that URL and stores the finished bitmap in profileAvatar for the next call.
     * profileImage must be non-null.
     */
    public void loadImage(ImageView img) {
        if (dataSingleton.getInstance().profileAvatar != null)
        {
            img.setImageBitmap(dataSingleton.getInstance().profileAvatar);
        }
        if (!dataSingleton.getInstance().profileImage.isEmpty()) {
            imageLoader.displayImage(dataSingleton.getInstance().profileImage, img, options);
            imageLoader.displayImage(dataSingleton.getInstance().profileImage, img, options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    dataSingleton.getInstance().profileAvatar = bitmap;
                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });
        }
    }

    /**
     * Loads url into img with the disk-caching options; none of the listener callbacks does
     * anything.
     */
    public void loadImage2(ImageView img, String url)
    {
        imageLoader.displayImage(url, img, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {

            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });
    }

    /**
     * Binds HCP items to rows. It holds the fragment's data list by reference, so changes to data
     * appear the next time rows are bound.
     */
    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {

        private ArrayList<HCP> recyclerViewItems;
        private Context context;

        public RecyclerViewAdapter(ArrayList<HCP> recyclerViewItems, Context context) {
            this.context = context;
            this.recyclerViewItems = recyclerViewItems;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.list_item_my_doctor_list, parent, false);
            return new ViewHolder(view);
        }

        /**
         * Rows are recycled, so each bind reattaches all three click listeners for this row's
         * doctor and sets the checkbox state in both branches.
         */
        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            HCP obj = recyclerViewItems.get(position);

            holder.imgDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The doctor to remove reaches RemoveDoctorFragment through the singleton, not
                    // through fragment arguments.
                    dataSingleton.getInstance().hcpToDelete = obj;
                    parent.replaceFragmentAddBackstack(new RemoveDoctorFragment());
                }
            });

            // Tapping the checkbox does not change the primary doctor here. The doctor is
            // converted to JSON with Gson and left in newPrimaryHCP for EditDoctorFragment. Rows
            // that are already primary have the checkbox disabled, so only other doctors can start
            // this.
            holder.chkBoxPrimary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Gson gson = new Gson();
                    String jsonString = gson.toJson(obj);
                    try {
                        dataSingleton.getInstance().newPrimaryHCP = new JSONObject(jsonString);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    parent.replaceFragmentAddBackstack(new EditDoctorFragment());
                }
            });

            holder.back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // From the menu, a subscription status of none, canceled or error opens the
                    // payment plans. Any other status opens chat in a room named from the doctor
                    // and patient ids, e.g. doctor 5 and patient 12 give room:h5p12.
                    if(isFromMenu){
                        if (dataSingleton.getInstance().currentStatus == dataSingleton.SubStatus.noSubscription ||
                                    dataSingleton.getInstance().currentStatus == dataSingleton.SubStatus.canceled ||
                                    dataSingleton.getInstance().currentStatus == dataSingleton.SubStatus.error){
                            parent.replaceFragmentAddBackstack(new PaymentPlanFragment());

                        }else{
                            Intent intent = new Intent(parent,
                                                       ChatActivity.class);
                            intent.putExtra("room", "room:h" + obj.id + "p" +
                                    dataSingleton.getInstance().currentPatient.getId());
                            startActivity(intent);
                        }
                    }else{
                        // Otherwise the tap selects this doctor for booking and clears any
                        // previously chosen slot before the slot screen opens.
                        dataSingleton.getInstance().selectedAppointmentHCP = obj;
                        GlobalMethods.SELECTED_APPOINTMENT_SLOT = "";

                        parent.replaceFragmentAddBackstack(new DoctorAppointmentSlotFragment());

                    }
                }
            });

            holder.tvHcpName.setText(obj.name);

            // Joins the non-empty specialty names with commas, e.g. Cardiology, an empty name and
            // Neurology give "Cardiology, Neurology"; each name must be non-null.
            List<String> str= new ArrayList<>() ;
            for (int i=0; i<obj.getSpecialties().size(); i++) {
                String sName = obj.getSpecialties().get(i).getName();
                if(!sName.isEmpty()){
                    str.add(sName);
                }
            }

            String managerNames = TextUtils.join(", ", str);

            holder.tvSpeciality.setText(managerNames);

            // With no city, the location text is left as the row already had it.
            if(!TextUtils.isEmpty(obj.city)){
                holder.tvLocation.setText(obj.city);
            }
            if (obj.is_primary) {
            holder.chkBoxPrimary.setChecked(true);
            holder.chkBoxPrimary.setEnabled(false);
            } else {
                holder.chkBoxPrimary.setChecked(false);
                holder.chkBoxPrimary.setEnabled(true);
            }
            // With no avatar URL, the image view is left as the row already had it.
            if (!TextUtils.isEmpty(obj.avatar_url)) {
                // Set HCP Image
                loadImage2(holder.imgHCPImage, obj.avatar_url);
            }
        }

        @Override
        public int getItemCount() {
            return recyclerViewItems.size();
        }

        /**
         * Looks up each row's views once when the row is inflated, and gives the checkbox the
         * custom rdbtn_checked_unchecked button drawable.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            public TextView tvHcpName;
            public TextView tvSpeciality;
            public View back;
            public ImageView imgHCPImage;
            public TextView imgDelete;
            public TextView tvLocation;
            public CheckBox chkBoxPrimary;

            public ViewHolder(View view) {
                super(view);

                tvHcpName = (TextView) view.findViewById(R.id.tvHcpName);
                tvSpeciality = (TextView) view.findViewById(R.id.tvSpeciality);
                back = view.findViewById(R.id.back);
                imgHCPImage = (ImageView) view.findViewById(R.id.imgHCPImage);
                imgDelete = (TextView) view.findViewById(R.id.imgDelete);
                tvLocation = (TextView) view.findViewById(R.id.tvLocation);
                chkBoxPrimary = (CheckBox) view.findViewById(R.id.chkBoxPrimary);

                chkBoxPrimary.setButtonDrawable(R.drawable.rdbtn_checked_unchecked);
            }
        }
    }

}
