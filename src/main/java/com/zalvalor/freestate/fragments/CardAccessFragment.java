/*
 * Lists the current patient's invited family members and lets the user grant or take away each
 * member's use of the credit card. When the view is created, the list widgets are set up and the
 * members are fetched from "subscription/addinvites". The "data.invite" value is parsed with Gson
 * into FamilyMemberData, and a new adapter is built. Each row shows either a grant or a remove
 * control. Tapping one opens a yes/no dialog, and "yes" sends a PUT or DELETE to
 * "subscription/cc-access/{id}". After the server answers, the list is fetched again. Every
 * request shows the parent activity's progress indicator and hides it in each callback.
 */
package com.zalvalor.freestate.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.models.FamilyMemberData;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CardAccessFragment extends MenuFragment {

    SwipeRefreshLayout swipeRefresh;
    RecyclerView listView;
    /**
     * Replaced as a whole on every successful fetch rather than changed in place, so the adapter
     * built from it must be rebuilt each time.
     */
    List<FamilyMemberData> mList;
    FamilyMemberListAdapter adapter;
    private RecyclerView.LayoutManager mLayoutManager;

    public static CardAccessFragment newInstance() {
        return new CardAccessFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inherited view field is assigned first because setUpUi and the helpers it calls find
        // their child widgets through it.
        view = inflater.inflate(R.layout.fragment_card_access, container, false);
        baseInit("", CURRENT_SECTION.CARD_ACCESS);
        setUpUi();
        return view;
    }

    /**
     * The widgets are prepared before the fetch starts, so listView and swipeRefresh exist when
     * the asynchronous response calls setDatToList.
     */
    private void setUpUi() {
        setUpHeaderMenu();
        setUpUiViews();
        getFamilyMembers();
    }

    private void setUpHeaderMenu() {
        // The account icon in the header opens MyAccountFragment and shows an image loaded by the
        // inherited loadImage.
        ImageView header_right = view.findViewById(R.id.account);
        header_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment2(new MyAccountFragment());
            }
        });
        loadImage(header_right);
    }

    /**
     * Takes the hosting MainActivity as parent and makes the header back arrow pop one entry off
     * its fragment back stack.
     */
    private void setHeader() {
        parent = (MainActivity) getActivity();
        view.findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parent.getSupportFragmentManager().popBackStack();
            }
        });
    }

    private void setUpUiViews() {
        mList = new ArrayList<>();
        swipeRefresh = view.findViewById(R.id.swiperefresh);
        swipeRefresh.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);
        swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The swipe spinner is stopped at once; getFamilyMembers shows the
                        // parent's own indicator while it loads.
                        swipeRefresh.setRefreshing(false);
                        getFamilyMembers();
                    }
                }
        );
        listView = view.findViewById(R.id.listView);
        listView.setHasFixedSize(true);
    }

    /**
     * Called after each fetch with the new mList; it attaches a fresh vertical layout manager and
     * a fresh adapter instead of notifying an existing one.
     */
    private void setDatToList() {
        mLayoutManager = new LinearLayoutManager(parent, LinearLayoutManager.HORIZONTAL, false);
        listView.setLayoutManager(new LinearLayoutManager(parent));
        adapter = new FamilyMemberListAdapter(parent, mList);
        listView.setAdapter(adapter);
        listView.smoothScrollToPosition(mList.size());
    }

    /**
     * Sends a DELETE with empty parameters for the member id. A "result" of "success" (any case)
     * shows a confirmation; any other value shows a failure message. A network failure only hides
     * the indicator, with no message.
     */
    private void removeCardAccess(String Id) {
        try {
            parent.showIndicator();
            RequestParams params = new RequestParams();
            Log.e("===params==", "=============params============" + params.toString());
            ARHTTPClient.delete("subscription/cc-access/" + Id, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    parent.hideIndicator();
                    Log.e("RemoveAccess", "=====RemoveAccess Response:========" + response);
                    try {
                        String resultStr = response.getString("result");
                        if (resultStr.equalsIgnoreCase("success")) {
                            parent.simpleDialog("Removed credit card access successfully.");
                        } else {
                            parent.simpleDialog("Failed to Remove credit card access.");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The refetch runs whatever the result was, so the rows' grant/remove state
                    // comes from the server again rather than being changed locally.
                    getFamilyMembers();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    parent.hideIndicator();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            parent.hideIndicator();
        }
    }

    /**
     * Same flow as removeCardAccess, but grants access with a PUT carrying an empty JSON body.
     */
    private void provideCardAccess(String Id) {
        try {
            parent.showIndicator();
            JSONObject params = new JSONObject();
            ARHTTPClient.put("subscription/cc-access/" + Id, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    parent.hideIndicator();
                    Log.e("provideAccess", "=====provideCardAccess Response:========" + response);
                    try {
                        String resultStr = response.getString("result");
                        if (resultStr.equalsIgnoreCase("success")) {
                            parent.simpleDialog("Credit card access provided.");
                        } else {
                            parent.simpleDialog("Failed to provide credit card access.");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    getFamilyMembers();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    parent.hideIndicator();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            parent.hideIndicator();
        }
    }

    /**
     * The dialog cannot be cancelled, so only NO or YES closes it. NO does nothing more. YES
     * dismisses it first, then starts the removal for the id of the row this dialog was opened
     * from.
     */
    private void dialogRemoveCardAccess(final FamilyMemberData item) {
        final Dialog dialog = new Dialog(parent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog4);
        TextView txt_dia = dialog.findViewById(R.id.txt_dia);
        txt_dia.setText("ARE YOU SURE YOU WANT TO REMOVE CREDIT CARD ACCESS".toUpperCase());
        Button btn_no = dialog.findViewById(R.id.btn_no);
        btn_no.setText("NO");
        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        Button btn_yes = dialog.findViewById(R.id.btn_yes);
        btn_yes.setText("YES");
        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                removeCardAccess(item.getId());
            }
        });
        // Starts from the window's current attributes and overrides only width and height, so the
        // dialog spans the screen width while keeping its other window settings.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        dialog.setCancelable(false);
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Same dialog layout and flow as dialogRemoveCardAccess; YES grants access through
     * provideCardAccess.
     */
    private void dialogProvideCardAccess(final FamilyMemberData item) {
        final Dialog dialog = new Dialog(parent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog4);
        TextView txt_dia = dialog.findViewById(R.id.txt_dia);
        txt_dia.setText("ARE YOU SURE YOU WANT TO PROVIDE CREDIT CARD ACCESS FOR THEIR ACCOUNT BILLING".toUpperCase());
        Button btn_no = dialog.findViewById(R.id.btn_no);
        btn_no.setText("NO");
        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        Button btn_yes = dialog.findViewById(R.id.btn_yes);
        btn_yes.setText("YES");
        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                provideCardAccess(item.getId());
            }
        });
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        dialog.setCancelable(false);
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Requests the members invited by the current patient, identified by the id in dataSingleton's
     * currentPatient and sent as parent_patient_id.
     */
    private void getFamilyMembers() {
        parent.showIndicator();
        RequestParams params = new RequestParams();
        params.put("parent_patient_id", dataSingleton.getInstance().currentPatient.getId());
        ARHTTPClient.get("subscription/addinvites", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("getFamilyMembers", "========getFamilyMembers Response:======== " + response);
                try {
                    Gson gson = new Gson();
                    JSONObject object = response.getJSONObject("data");
                    // The invite value is read as text and parsed by Gson as a list of
                    // FamilyMemberData.
                    String inviteStr = object.getString("invite");
                    mList = gson.fromJson(inviteStr, new TypeToken<List<FamilyMemberData>>() {
                    }.getType());
                    setDatToList();
                } catch (JSONException e) {
                    // On a JSON error the old list and adapter stay as they were; the indicator is
                    // still hidden on the next line.
                    e.printStackTrace();
                }
                parent.hideIndicator();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A failed request leaves the current list unchanged and shows no message.
                parent.hideIndicator();
            }

        });

    }

    /**
     * Binds name and email for each member and decides which access control the row shows.
     */
    public class FamilyMemberListAdapter extends RecyclerView.Adapter<FamilyMemberListAdapter.ViewHolder> {

        private List<FamilyMemberData> mItems;
        private Context mContext;

        /**
         * Holds the list reference it is given; a later fetch builds a new adapter rather than
         * updating this one.
         */
        public FamilyMemberListAdapter(Context context, List<FamilyMemberData> mList) {
            mItems = mList;
            mContext = context;
        }

        @Override
        public FamilyMemberListAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, final int position) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_card_access, viewGroup, false);
            final ViewHolder holder = new ViewHolder(v);
            // The holder is also stored as the row view's tag.
            v.setTag(holder);
            return holder;
        }

        @Override
        public void onBindViewHolder(final FamilyMemberListAdapter.ViewHolder holder, final int position) {
            final FamilyMemberData item = mItems.get(position);
            holder.tvName.setText(item.getName());
            holder.tvEmail.setText(item.getEmail());

            // A member has access when isParentCC is non-empty and not "0". For example, "1" shows
            // the remove control, while "0", "" or null shows the grant control. TextUtils.isEmpty
            // also covers null.
            if (!TextUtils.isEmpty(item.getIsParentCC()) && !item.getIsParentCC().equalsIgnoreCase("0")) {
                holder.tvAccess.setVisibility(View.GONE);
                holder.tvRemove.setVisibility(View.VISIBLE);
            } else {
                holder.tvAccess.setVisibility(View.VISIBLE);
                holder.tvRemove.setVisibility(View.GONE);
            }
            // Listeners are set on every bind, so a recycled row always acts on the item it
            // currently shows.
            holder.tvAccess.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogProvideCardAccess(item);
                }
            });

            holder.tvRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogRemoveCardAccess(item);
                }
            });

        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        /**
         * Caches the row's four text views so binding does not repeat the lookups.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            private TextView tvEmail, tvName, tvAccess, tvRemove;

            public ViewHolder(View v) {
                super(v);
                tvEmail = v.findViewById(R.id.tvEmail);
                tvName = v.findViewById(R.id.tvName);
                tvAccess = v.findViewById(R.id.tvAccess);
                tvRemove = v.findViewById(R.id.tvRemove);
            }
        }
    }

}
