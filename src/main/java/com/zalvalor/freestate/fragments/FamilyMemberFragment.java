/*
 * Shows the current patient's invited family members in a list, under a header with the selected
 * plan's name, description, person count and price. getFamilyMembers runs when the view is built,
 * on swipe refresh and after a delete or invite call succeeds. Each fetch replaces mList, and
 * setDataToList then builds a new adapter over it and recomputes the header, so mList drives the
 * list, the count and the Next button's target. Patient, plan and subscription come from
 * dataSingleton, and isInsurance, restored from the fragment arguments, chooses the navigation and
 * request flags. Deleting goes through a confirmation dialog, then a server call, then a refetch.
 */
package com.zalvalor.freestate.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.models.FamilyMemberData;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.zalvalor.freestate.utils.GlobalMethods;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host must be a MainActivity, because setHeader casts getActivity() to it and every server
 * call and navigation step goes through that parent.
 */
public class FamilyMemberFragment extends Fragment {

    /**
     * The inflated root. The setUpUi helpers look up every child view through it, so they may run
     * only after onCreateView has assigned it.
     */
    public View view;
    MainActivity parent;
    List<FamilyMemberData> mList;
    FamilyMemberListAdapter adapter;
    RecyclerView listView;
    SwipeRefreshLayout swipeRefresh;
    private RecyclerView.LayoutManager mLayoutManager;
    private TextView tvPlan;
    private TextView tvAmount;
    private TextView tvPlanInfo;
    private TextView tvCount;
    /**
     * Defaults to false. It is set by the one-argument constructor and read back from the
     * arguments in onCreate, so the value survives when the framework re-creates the fragment
     * through the empty constructor.
     */
    boolean isInsurance = false;
    /**
     * Invitees plus one for the patient; setPlanDataToUi recomputes it from mList on every header
     * refresh.
     */
    int userCount = 1;
    /**
     * The rounded family-plan total in whole dollars. setPlanDataToUi writes it only when the plan
     * identifier is "family".
     */
    int calAmount = 0;

    public FamilyMemberFragment() {
        // Required empty public constructor
    }

    /**
     * The flag goes both into the field, for immediate use, and into the arguments Bundle, which
     * onCreate reads when the instance is rebuilt.
     */
    public FamilyMemberFragment(boolean isInsurance) {
        this.isInsurance = isInsurance;
        Bundle args = new Bundle();
        args.putBoolean("isInsurance", isInsurance);
        setArguments(args);
    }

    public static FamilyMemberFragment newInstance() {
        return new FamilyMemberFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, as after newInstance(), the flag keeps its default of false.
        if (getArguments() != null) isInsurance = getArguments().getBoolean("isInsurance");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_family_member, container, false);
        setUpUi();
        return view;
    }

    /**
     * The order matters. setHeader assigns parent, which getFamilyMembers calls at once and the
     * button listeners call later. setUpUiViews creates mList and listView, which the fetch
     * callback passes to setDataToList.
     */
    private void setUpUi() {
        setHeader();
        setUpUiViews();
        getFamilyMembers();
    }

    private void setHeader() {
        // A host that is not a MainActivity throws ClassCastException here.
        parent = (MainActivity) getActivity();
        ((TextView) view.findViewById(R.id.head_text)).setText("Add Family Member");
        view.findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parent.getSupportFragmentManager().popBackStack();
            }
        });
    }

    private void setUpUiViews() {
        // Starts empty, so the first header refresh at the end of this method shows "1 Person(s)"
        // until the fetch returns.
        mList = new ArrayList<>();
        tvPlan = (TextView) view.findViewById(R.id.tvPlan);
        tvAmount = (TextView) view.findViewById(R.id.tvAmount);
        tvPlanInfo = (TextView) view.findViewById(R.id.tvPlanInfo);
        tvCount = (TextView) view.findViewById(R.id.tvCount);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        // Setup refresh listener which triggers new data loading
        swipeRefresh.setColorSchemeResources(R.color.refresh_progress_1,
                R.color.refresh_progress_2,
                R.color.refresh_progress_3);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped at once; while the reload runs, the parent's indicator
                // shown by getFamilyMembers is the only progress cue.
                swipeRefresh.setRefreshing(false);
                getFamilyMembers();
            }
        });
        view.findViewById(R.id.btnInvite).setOnClickListener(view -> {
            // The invite screen receives the same insurance flag, so the is_insurance choice
            // carries into it.
            parent.replaceFragmentAddBackstack(new InviteFamilyMemberFragment(isInsurance));
        });
        view.findViewById(R.id.btnNext).setOnClickListener(view -> {
            // In the insurance flow, Next goes to the insurance screen through the parent's
            // no-back-stack replace, whatever the list holds.
            if (isInsurance) {
                parent.replaceFragmentNoBackstack(new HealthInsuranceFragment(true));

            } else {
                // The payment screen gets the invitee count only when there is at least one
                // invitee. For example, with 2 invitees this passes PaymentFragment(false, 2),
                // which is the list size, not userCount (3).
                if (mList != null && mList.size() > 0) {
                    ((MainActivity) getActivity()).replaceFragmentAddBackstack(new PaymentFragment(false, mList.size()));

                } else {
                    ((MainActivity) getActivity()).replaceFragmentAddBackstack(new PaymentFragment(false));
                }


            }
        });
        listView = (RecyclerView) view.findViewById(R.id.listView);
        listView.setHasFixedSize(true);
        // Fills the header from the plan before any server data arrives, so plan name, price and
        // count appear straight away.
        setPlanDataToUi();
    }

    /**
     * Reads the selected plan JSON from dataSingleton. Any exception, such as a missing key or a
     * null plan, is only printed, and the header views set after the failing step keep their
     * earlier text.
     */
    private void setPlanDataToUi() {
        try {
            // The count is the invitees plus the patient, so when the list is empty, for example
            // after every invitee is deleted, it falls back to 1.
            if (mList != null && mList.size() > 0) {
                userCount = (mList.size() + 1);
            } else {
                userCount = 1;
            }
            tvCount.setText(userCount + " Person(s)");
            tvPlan.setText(dataSingleton.getInstance().selectedPlan.getString("name").toUpperCase());
            tvAmount.setText(dataSingleton.getInstance().selectedPlan.getString("name").toUpperCase());
            GlobalMethods.setHTMLText(tvPlanInfo, dataSingleton.getInstance().selectedPlan.getString("description"));
            // Only the "family" plan price scales with the person count; every other plan shows
            // the server's "amount_formatted" text unchanged.
            if (dataSingleton.getInstance().selectedPlan.getString("identifier").equalsIgnoreCase("family")) {
                // The amount in cents is divided as a float, so the cents are kept, and the total
                // is rounded to whole dollars. For example, amount 2599 with 3 people is 77.97,
                // shown as 78.
                float amount = (dataSingleton.getInstance().selectedPlan.getInt("amount") / 100f) * userCount;
                tvAmount.setText("$" + Math.round(amount));
                calAmount = Math.round(amount);
            } else {
                tvAmount.setText(dataSingleton.getInstance().selectedPlan.getString("amount_formatted"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Because getFamilyMembers replaces mList with a new list object instead of filling the old
     * one, a fresh adapter is built over it on each load. The header is then refreshed so the
     * count follows the new size.
     */
    private void setDataToList() {
        mLayoutManager = new LinearLayoutManager(parent, LinearLayoutManager.HORIZONTAL, false);
        // This LinearLayoutManager uses its default vertical orientation.
        listView.setLayoutManager(new LinearLayoutManager(parent));
        adapter = new FamilyMemberListAdapter(parent, mList);
        listView.setAdapter(adapter);
        listView.smoothScrollToPosition(mList.size());
        setPlanDataToUi();
    }

    /**
     * Sends the current patient id and, on success, parses the JSON text of data.invite into a new
     * mList with Gson before rebuilding the list. A JSONException leaves the list and header as
     * they were.
     */
    private void getFamilyMembers() {
        parent.showIndicator();
        RequestParams params = new RequestParams();
        params.put("parent_patient_id",
                dataSingleton.getInstance().currentPatient.getId()
        );

        ARHTTPClient.get("subscription/add-invitees", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    Gson gson = new Gson();
                    // org.json's getString returns a non-string value such as an array as its JSON
                    // text, which is what Gson parses on the next line.
                    String object = response.getJSONObject("data").getString("invite");
                    mList = gson.fromJson(object, new TypeToken<List<FamilyMemberData>>() {
                    }.getType());
                    setDataToList();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Placed after the try, so the indicator is hidden even when parsing fails.
                parent.hideIndicator();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // On failure only the indicator is cleared; the old list stays on screen.
                parent.hideIndicator();
            }
        });
    }

    /**
     * Posts a new invite with the flags as strings. is_insurance is "1" when either the global
     * isPolicy or this fragment's flag is set. Success triggers a refetch so the new invitee
     * appears.
     */
    private void inviteFamilyMember(String name, String emailId, String isKid, String isPolicy) {
        try {
            parent.showIndicator();
            RequestParams params = new RequestParams();
            params.put("parent_patient_id",
                    dataSingleton.getInstance().currentPatient.getId()
            );
            params.put("email", emailId);
            params.put("is_kid", isKid);
            params.put("name", name);
            params.put("is_parent_policy", isPolicy);
            if (dataSingleton.getInstance().isPolicy || isInsurance) {
                params.put("is_insurance", "1");
            } else {
                params.put("is_insurance", "0");
            }

            ARHTTPClient.post("subscription/addinvites", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    parent.hideIndicator();
                    getFamilyMembers();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    parent.hideIndicator();
                    try {
                        // data.errors is checked before data.invite; only the "email" entry of
                        // errors is shown to the user.
                        if (errorResponse != null && errorResponse.has("data")) {
                            if (errorResponse.getJSONObject("data").has("errors")) {
                                String errors = errorResponse.getJSONObject("data").getJSONObject("errors")
                                        .getString("email");
                                parent.simpleDialog(errors);
                            } else if (errorResponse.getJSONObject("data").has("invite")) {
                                String Id = errorResponse.getJSONObject("data").getJSONObject("invite").getString("id");
                                // In the insurance flow, an error reply that carries an invite,
                                // with isPolicy equal to "0", sends the user to the insurance
                                // screen.
                                if (isInsurance) {
                                    if (isPolicy.equalsIgnoreCase("0")) {
                                        parent.replaceFragmentNoBackstack(new HealthInsuranceFragment());
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            parent.hideIndicator();
        }
    }

    /**
     * Resends an invite through a path built from the member's token, sending the subscription id
     * from dataSingleton, email and is_kid. data.sent picks the success or failure message shown
     * in a dialog.
     */
    private void resendInviteFamilyMember(String emailId, String isKid, String familyMemberToken) {
        try {
            parent.showIndicator();
            RequestParams params = new RequestParams();
            // getString throws JSONException when the subscription has no "id"; the outer catch
            // then clears the indicator.
            params.put("subscription_id",
                    dataSingleton.getInstance().currentSubcription.getString("id")
            );
            params.put("email", emailId);
            params.put("is_kid", isKid);

            ARHTTPClient.post("subscription/invites/" + familyMemberToken + "/resend", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    parent.hideIndicator();
                    try {
                        boolean isSent = response.getJSONObject("data").getBoolean("sent");
                        String msg = "";
                        if (isSent) {
                            msg = "Resent invitation successfully.";
                        } else {
                            msg = "Resend invite failed.";
                        }
                        parent.simpleDialog(msg);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // Any HTTP failure shows the same message as a server reply with sent set to
                    // false.
                    parent.simpleDialog("Resend invite failed.");
                    parent.hideIndicator();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            parent.hideIndicator();
        }
    }

    /**
     * Sends the member's id and token, with insurance=1 only in the insurance flow. The
     * data.deleted flag picks the dialog message, and the list is refetched after a successful
     * reply.
     */
    private void deleteFamilyMember(String Id, String emailId, String isKid, String familyMemberToken) {
        try {
            parent.showIndicator();
            RequestParams params = new RequestParams();
            params.put("id", Id);
            if (isInsurance) {
                params.put("insurance", "1");
            }
            // A null token is sent as an empty string rather than being left out.
            params.put("token", familyMemberToken==null?"":familyMemberToken);
            ARHTTPClient.delete("subscription/addinvites", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    parent.hideIndicator();
                    try {
                        boolean isSent = response.getJSONObject("data").getBoolean("deleted");
                        String msg = "";
                        if (isSent) {
                            msg = "Deleted Family Member successfully.";
                        } else {
                            msg = "Failed to delete Family Member.";
                        }
                        parent.simpleDialog(msg);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Runs after the try, so the list reloads even if the reply lacked
                    // data.deleted.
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
     * The dialog cannot be cancelled, so it closes only through its two buttons. Yes closes it
     * first and then starts the delete with this item's id and token.
     */
    private void dialogDeleteFamilyMember(FamilyMemberData item) {
        final Dialog dialog = new Dialog(parent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog4);

        TextView txt_dia = (TextView) dialog.findViewById(R.id.txt_dia);
        txt_dia.setText(getString(R.string.confirm_delete_family_member).toUpperCase());

        Button btn_no = (Button) dialog.findViewById(R.id.btn_no);
        btn_no.setText(R.string.no);
        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });

        Button btn_usd = (Button) dialog.findViewById(R.id.btn_yes);
        btn_usd.setText(R.string.yes);
        btn_usd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                deleteFamilyMember(item.getId(), item.getEmail(), item.getIsKid(), item.getToken());
            }
        });

        // The window attributes are copied, widened to full width with wrapped height, and applied
        // after show().
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.show();
        dialog.setCancelable(false);
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * An inner class, so the row click handlers can call the fragment's private resend, delete and
     * navigation methods. It keeps a reference to the list it is given.
     */
    public class FamilyMemberListAdapter extends RecyclerView.Adapter<FamilyMemberListAdapter.ViewHolder> {

        private Context mContext;
        private List<FamilyMemberData> mItems;

        public FamilyMemberListAdapter(Context context, List<FamilyMemberData> mList) {
            mItems = mList;
            mContext = context;
        }

        @Override
        public FamilyMemberListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_family_member, parent, false);

            FamilyMemberListAdapter.ViewHolder vh = new FamilyMemberListAdapter.ViewHolder(view);
            view.setTag(vh);
            return vh;
        }

        @Override
        public void onBindViewHolder(FamilyMemberListAdapter.ViewHolder holder, final int position) {
            FamilyMemberData item = mItems.get(position);
            holder.tvName.setText(item.getName());
            holder.tvEmail.setText(item.getEmail());
            // An empty or null patient id shows "Pending" in dark gray; otherwise the row shows
            // "Active" in blue.
            holder.tvStatus.setText(TextUtils.isEmpty(item.getPatientId()) ? "Pending" : "Active");
            holder.tvStatus.setTextColor(TextUtils.isEmpty(item.getPatientId()) ? getResources().getColor(R.color.darkgray) :
                    getResources().getColor(R.color.blue));
            // Set to INVISIBLE on every bind, so the view keeps its space in the row, even though
            // a resend listener is attached to it below.
            holder.ivInvite.setVisibility(View.INVISIBLE);
            holder.ivOther.setImageResource(R.drawable.profileedit);
            if (item.getRelationshipName() != null) {
                holder.tvRelation.setText(item.getRelationshipName());
            } else {
                holder.tvRelation.setText(holder.defRelation);
            }
            if (item.getAge() != null) {
                holder.tvAge.setText(item.getAge());
            } else {
                holder.tvAge.setText(holder.defAge);
            }
            // Without YES, or without a relation or age, the layout's default text is restored, so
            // a recycled row does not keep an earlier item's text. The visibility of ivOther is
            // never reset, so a recycled row can keep it hidden.
            if ((item.getIsParentPolicy() != null && (item.getIsParentPolicy().equalsIgnoreCase("1")))) {
                holder.tvPolicy.setText("YES");
            } else {
                holder.tvPolicy.setText(holder.defPolicy);
            }
            if ((item.getIsParentCC() != null && (item.getIsParentCC().equalsIgnoreCase("1")))) {
                holder.tvCard.setText("YES");
            } else {
                holder.tvCard.setText(holder.defCard);
            }

            holder.ivInvite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resendInviteFamilyMember(item.getEmail(), item.getIsKid(), item.getToken());
                }
            });
            holder.ivDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialogDeleteFamilyMember(item);
                }
            });
            holder.ivOther.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The edit view opens the invite screen with this row's item.
                    parent.replaceFragmentAddBackstack(new InviteFamilyMemberFragment(item));

                }
            });
            // Rows that have a patient id hide the edit view.
            if(!TextUtils.isEmpty(item.getPatientId())){
                holder.ivOther.setVisibility(View.GONE);
            }
            // For the "family" and "sub-specialist-plan" plans the policy column is hidden, and
            // the card column is relabelled and forced to "Yes", overriding the value set above. A
            // plan without an identifier throws JSONException, which is only printed.
            try{
                if (dataSingleton.getInstance().selectedPlan != null && (dataSingleton.getInstance().selectedPlan.getString("identifier").equalsIgnoreCase("family") ||
                        dataSingleton.getInstance().selectedPlan.getString("identifier").equalsIgnoreCase("sub-specialist-plan"))) {
                    holder.tvPolicy.setVisibility(View.GONE);
                    holder.tvPolicyLbl.setVisibility(View.GONE);
                    holder.tvCardLbl.setText("Parent Plan");
                    holder.tvCard.setText("Yes");

                }
            }catch (JSONException e)
            {
                e.printStackTrace();
            }

        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        /**
         * Caches the row's child views and the layout's initial texts, which onBindViewHolder uses
         * as fallbacks.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            private TextView tvName, tvEmail, tvType, tvStatus, ivInvite, tvRelation, tvAge, tvPolicy, tvPolicyLbl, tvCardLbl;
            private TextView tvCard;
            private ImageView ivDelete, ivOther;
            private CharSequence defRelation, defAge, defPolicy, defCard;

            public ViewHolder(View view) {
                super(view);
                tvName = view.findViewById(R.id.tvName);
                tvEmail = view.findViewById(R.id.tvEmail);
                tvType = view.findViewById(R.id.tvType);
                tvStatus = view.findViewById(R.id.tvStatus);
                ivInvite = view.findViewById(R.id.ivInvite);
                ivDelete = view.findViewById(R.id.ivDelete);
                ivOther = view.findViewById(R.id.ivOther);
                tvRelation = view.findViewById(R.id.tvRelation);
                tvAge = view.findViewById(R.id.tvAge);
                tvPolicy = view.findViewById(R.id.tvPolicy);
                tvCard = view.findViewById(R.id.tvCard);
                tvPolicyLbl = view.findViewById(R.id.tvPolicyLbl);
                tvCardLbl = view.findViewById(R.id.tvCardLbl);
                // Captured at creation, before any bind changes the text, so the fallbacks are the
                // layout's own defaults.
                defRelation = tvRelation.getText();
                defAge = tvAge.getText();
                defPolicy = tvPolicy.getText();
                defCard = tvCard.getText();
            }
        }
    }
}
