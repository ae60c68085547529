/*
 * Shows the signed-in patient's family members and lets them invite, re-invite, remove, edit and
 * change card access for members through server requests. setUpUi first sets isInsurance from the
 * shared dataSingleton, then wires views whose visibility depends on that flag, then loads the
 * list. Each request shows the parent activity's indicator and hides it in its callbacks, and most
 * successful changes call getFamilyMembers, which parses data.invite with Gson into mList and
 * rebuilds FamilyMemberListAdapter. The adapter's row buttons and the popup from showMoreOptions
 * call back into this fragment's dialog and request methods, so the inner adapter shares the
 * fragment's parent, isInsurance and list state.
 */
package com.zalvalor.freestate.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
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

public class AddFamilyMemberFragment extends MenuFragment {

    /**
     * Replaced by a new list on each successful load rather than edited in place; the adapter
     * built right after holds that same reference.
     */
    List<FamilyMemberData> mList;
    EditText etName, etEmail;
    RecyclerView listView;
    CheckBox cbIsChild, cbIsEmail, cbIsPolicy, cbIsBilling;
    SwipeRefreshLayout swipeRefresh;
    FamilyMemberListAdapter adapter;
    /**
     * Set only in setUpUi; picks the insurance or plain path for inviting, resending and
     * disassociating, and whether the policy and billing boxes show.
     */
    boolean isInsurance = false;
    private RecyclerView.LayoutManager mLayoutManager;

    public static AddFamilyMemberFragment newInstance() {
        AddFamilyMemberFragment fragment = new AddFamilyMemberFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_add_family_member, container, false);
        baseInit("", CURRENT_SECTION.FAMILY);

        // setUpUi looks up views, so it must run after the layout is inflated into view.
        setUpUi();
        return view;
    }

    private void setUpUi()
    {
        try {
            // && binds tighter than ||, so this reads isPolicy || (subscription present && plan is
            // "insurance"). Example: isPolicy false and currentSubcription null gives false
            // without calling getString.
            if(dataSingleton.getInstance().isPolicy ||dataSingleton.getInstance().currentSubcription!=null && dataSingleton.getInstance().currentSubcription.getString("stripe_plan").equalsIgnoreCase("insurance"))
            {
                this.isInsurance=true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // isInsurance is settled first because setUpUiViews shows or hides the policy and billing
        // boxes from it; the list load comes last, once the RecyclerView has been found.
        setUpHeaderMenu();
        setUpUiViews();
        getFamilyMembers();
    }
    private void setHeaderTitle() {

        navTitleName.setText(getResources().getString(R.string.members));

    }
    private void setUpHeaderMenu() {
        setHeaderTitle();
        ImageView ivProfile = (ImageView) view.findViewById(R.id.account);
        ivProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                showFragment2(new MyAccountFragment());
            }
        });
        loadImage(ivProfile);
    }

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
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        swipeRefresh.setColorSchemeResources(R.color.refresh_progress_1,
                R.color.refresh_progress_2, R.color.refresh_progress_3);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is cleared at once; progress for the reload is shown by the
                // parent's indicator inside the request instead.
                swipeRefresh.setRefreshing(false);
                getFamilyMembers();
            }
        });
        view.findViewById(R.id.btnInvite).setOnClickListener(view -> {
            // Emptiness is tested on the raw text while the values sent are trimmed, so a name of
            // only spaces passes this check and goes out as an empty string.
            if (TextUtils.isEmpty(etName.getText().toString())) {
                parent.simpleDialog(getString(R.string.please_enter_name));
                return;
            }

            if (TextUtils.isEmpty(etEmail.getText().toString())) {
                parent.simpleDialog(getString(R.string.please_enter_email));
                return;
            }

            // The insurance invite also sends the policy flag and reads the billing box itself,
            // and sends no subscription id; the plain invite sends the current subscription id
            // instead.
            if(this.isInsurance){
                inviteFamilyMemberInsurance(etName.getText().toString().trim(), etEmail.getText().toString().trim(), cbIsChild.isChecked() ? "1" : "0",cbIsPolicy.isChecked() ? "1" : "0");
            }else {
                inviteFamilyMember(etName.getText().toString().trim(), etEmail.getText().toString().trim(), cbIsChild.isChecked() ? "1" : "0");
            }

            // Runs as soon as the request is queued, not on its response, so the form clears even
            // when the server rejects the invite; the values were already read above.
            resetView();

        });
        view.findViewById(R.id.btnAddMember).setOnClickListener(view -> {
            // Opens the invite screen with no member, unlike the edit entry in showMoreOptions,
            // which passes the chosen item.
            parent.replaceFragmentAddBackstack(new InviteFamilyMemberFragment());
        });
        // These lookups come after the invite listener is set, which is fine because the lambda
        // reads the fields only when clicked.
        etName = (EditText) view.findViewById(R.id.etName);
        etEmail = (EditText) view.findViewById(R.id.etEmail);
        cbIsChild = (CheckBox) view.findViewById(R.id.cbIsChild);
        cbIsEmail = (CheckBox) view.findViewById(R.id.cbIsEmail);
        listView = (RecyclerView) view.findViewById(R.id.listView);
        listView.setHasFixedSize(true);
        cbIsPolicy = (CheckBox) view.findViewById(R.id.cbIsPolicy);
        cbIsBilling = (CheckBox) view.findViewById(R.id.cbIsBilling);

        if(isInsurance){
            cbIsPolicy.setVisibility(View.VISIBLE);
            // The policy box starts checked for insurance accounts; its listener is registered
            // later, so this initial check shows no dialog.
            cbIsPolicy.setChecked(true);
            cbIsBilling.setVisibility(View.VISIBLE);

        }else {
            cbIsPolicy.setVisibility(View.GONE);
            cbIsBilling.setVisibility(View.GONE);
        }
        // Only a child can use the parent's email. Unchecking hides cbIsEmail and unchecks it,
        // which fires its listener and re-enables and clears both fields.
        cbIsChild.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    cbIsEmail.setVisibility(View.VISIBLE);
                } else {
                    cbIsEmail.setVisibility(View.GONE);
                    cbIsEmail.setChecked(false);
                }
            }
        });

        cbIsEmail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    // Checked copies the parent's email into the field and locks it; unchecked
                    // unlocks the field and wipes name and email.
                    disableEmailView();
                } else {
                    enableEmailView();
                }
            }
        });


        cbIsPolicy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Only unchecking shows the info dialog; checking it again does nothing more.
                if(!b){
                    parent.simpleDialog(getString(R.string.invited_member_info));
                }
            }
        });
    }

    /**
     * Unchecking cbIsChild cascades through its listener to cbIsEmail, which re-enables the email
     * field if it was locked. cbIsPolicy and cbIsBilling keep their state for the next invite.
     */
    private void resetView() {
        etName.setText("");
        etEmail.setText("");
        cbIsChild.setChecked(false);
    }

    /**
     * Clears the name too, not just the email, whenever the parent-email box is turned off.
     */
    private void enableEmailView() {
        etName.setText("");
        etEmail.setText("");
        etName.setEnabled(true);
        etEmail.setEnabled(true);
    }

    /**
     * The name field stays editable; only the email is fixed to currentPatient's address.
     */
    private void disableEmailView() {
        etEmail.setText(dataSingleton.getInstance().currentPatient.getEmail());
        etEmail.setEnabled(false);
    }

    /**
     * Builds a fresh adapter over the current mList on every load, attached with a vertical
     * LinearLayoutManager.
     */
    private void setDatToList() {
        mLayoutManager = new LinearLayoutManager(parent, 0, false);
        listView.setLayoutManager(new LinearLayoutManager(parent));

        adapter = new FamilyMemberListAdapter(parent, mList);
        listView.setAdapter(adapter);
        listView.smoothScrollToPosition(mList.size());
    }

    /**
     * Every reload, whether or not isInsurance is set, goes through the add-invitees request.
     */
    private void getFamilyMembers() {

        getFamilyMembersInsurance();

    }


    /**
     * Builds a popup whose item id equals its order, 0 to 4: 0 disassociate, 1 assign, 2 provide
     * card access, 3 remove card access, 4 edit. The click switch below maps those same ids to
     * screens or dialogs.
     */
    private void showMoreOptions(final FamilyMemberData item , View ivOther) {
        PopupMenu popup = new PopupMenu(getActivity(), ivOther);
        // Edit needs an empty patient id (null or ""), while disassociate only needs a non-null
        // one. Example: patientId "" adds both edit and disassociate, null adds only edit, "42"
        // adds only disassociate.
        if (TextUtils.isEmpty(item.getPatientId())) {
            popup.getMenu().add(0,4,4,R.string.edit);
        }

        if(item.getPatientId() != null)
        {
            popup.getMenu().add(0,0,0,R.string.disassociate);
        }
        try {
            // Assign tests the plan string directly, not isInsurance, so an account insured only
            // through isPolicy does not get it.
            if(item.getPatientId() != null && dataSingleton.getInstance().currentSubcription!=null && dataSingleton.getInstance().currentSubcription.getString("stripe_plan").equalsIgnoreCase("insurance"))
            {
                popup.getMenu().add(0,1,1,R.string.assign);
            }

            // Card access items show only on an insurance plan when the shared isParentCardAccess
            // flag is off. isParentCC null, "" or "0" offers provide (2); any other value, such as
            // "1", offers remove (3).
            if(dataSingleton.getInstance().currentSubcription!=null && dataSingleton.getInstance().currentSubcription.getString("stripe_plan").equalsIgnoreCase("insurance") && !dataSingleton.getInstance().isParentCardAccess)
            {
                if(TextUtils.isEmpty(item.getIsParentCC()) || item.getIsParentCC().equalsIgnoreCase("0")) {
                    popup.getMenu().add(0, 2, 2, R.string.provide_credit_card_access);
                }else {
                    popup.getMenu().add(0, 3, 3, R.string.remove_credit_card_access);
                }
            }
        } catch (JSONException e) {
            // A subscription without "stripe_plan" throws here, which skips the assign and card
            // items; edit and disassociate, added before the try, stay.
            e.printStackTrace();
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case 0:
                        // Insurance accounts use the insurance dissociation screen; other accounts
                        // use SeparateMemberFragment.
                        if(isInsurance)
                        {
                            parent.replaceFragmentAddBackstack(new DissociateInsuranceMemberFragment(item));
                        }else{
                            parent.replaceFragmentAddBackstack(new SeparateMemberFragment(item));
                        }

                        break;
                    case 1:
                        // Assign reuses the dissociation screen, with the extra true argument.
                        parent.replaceFragmentAddBackstack(new DissociateInsuranceMemberFragment(item,true));
                        break;
                    case 2:
                        dialogProvideCardAccess(item);
                        break;

                    case 3:
                        dialogRemoveCardAccess(item);
                        break;

                    case 4:
                        parent.replaceFragmentAddBackstack(new InviteFamilyMemberFragment(item));
                        break;
                }
                return false;
            }
        });
        popup.show();
    }

    private void separate(String familyMemberToken) {
        try {
            parent.showIndicator();
            JSONObject requestData = new JSONObject();
            ARHTTPClient.put("subscription/separateinvitee/" + familyMemberToken, requestData, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject responseData) {
                    parent.hideIndicator();
                    getFamilyMembers();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    parent.simpleDialog("Separate invite failed.");

                    parent.hideIndicator();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            parent.hideIndicator();
        }
    }

    /**
     * Posts a plain-plan invite with the parent patient id, current subscription id, email, kid
     * flag and name, then reloads the list on success.
     */
    private void inviteFamilyMember(String Name, String emailId, String isChild) {
        try {
            parent.showIndicator();
            RequestParams requestData = new RequestParams();
            requestData.put("parent_patient_id", dataSingleton.getInstance().currentPatient.getId());
            // A null currentSubcription or one without "id" throws here before any request is
            // sent; the outer catch then hides the indicator.
            requestData.put("subscription_id", dataSingleton.getInstance().currentSubcription.getString("id"));
            requestData.put("email", emailId);
            requestData.put("is_kid", isChild);
            requestData.put("name", Name);
            ARHTTPClient.post("subscription/invites", requestData, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject responseData) {
                    parent.hideIndicator();
                    getFamilyMembers();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    parent.hideIndicator();

                    try {
                        // Only data.errors.email is shown. If errors has no "email" key, getString
                        // throws and the failure passes silently, as it does with a null
                        // errorResponse.
                        if(errorResponse != null && errorResponse.has("data") && errorResponse.getJSONObject("data").has("errors")) {
                            String errorDates = errorResponse.getJSONObject("data").getJSONObject("errors").getString("email");
                            parent.simpleDialog(errorDates);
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
     * Asks the server to resend a pending invite, with the member token in the path and
     * subscription id, email and kid flag in the form. It shows the result but does not reload the
     * list.
     */
    private void resendInviteFamilyMember( String emailId, String isChild, String familyMemberToken) {
        try {
            parent.showIndicator();
            RequestParams requestData = new RequestParams();
            requestData.put("subscription_id", dataSingleton.getInstance().currentSubcription.getString("id"));
            requestData.put("email", emailId);
            requestData.put("is_kid", isChild);
            ARHTTPClient.post("subscription/invites/" + familyMemberToken + "/resend", requestData, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject responseData) {
                    // The indicator is hidden before parsing, so a response without data.sent
                    // still clears it, only skipping the dialog.
                    parent.hideIndicator();
                    try {
                        parent.simpleDialog(responseData.getJSONObject("data").getBoolean("sent") ? "Resent invitation successfully." : "Resend invite failed.");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    parent.simpleDialog("Resend invite failed.");
                    parent.hideIndicator();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            parent.hideIndicator();
        }
    }

    private void deleteFamilyMember(String emailId, String isChild, String familyMemberToken) {
        try {
            parent.showIndicator();
            RequestParams requestData = new RequestParams();
            requestData.put("subscription_id", dataSingleton.getInstance().currentSubcription.getString("id"));
            requestData.put("email", emailId);
            requestData.put("is_kid", isChild);
            ARHTTPClient.delete("subscription/invites/" + familyMemberToken, requestData, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject responseData) {
                    parent.hideIndicator();
                    try {
                        parent.simpleDialog(responseData.getJSONObject("data").getBoolean("deleted") ? "Deleted Family Member successfully." : "Failed to delete Family Member.");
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
     * Binds FamilyMemberData rows and hands their button clicks back to the enclosing fragment.
     */
    public class FamilyMemberListAdapter extends RecyclerView.Adapter<FamilyMemberListAdapter.ViewHolder> {

        private List<FamilyMemberData> mItems;
        private Context mContext;

        public FamilyMemberListAdapter(Context context, List<FamilyMemberData> mList) {
            // Keeps the caller's list reference, so a new list from a later load needs a new
            // adapter, which setDatToList provides.
            mItems = mList;
            mContext = context;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.list_family_member, viewGroup, false);

            ViewHolder vh = new ViewHolder(view);

            view.setTag(vh);

            return vh;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {

            final FamilyMemberData item = mItems.get(position);

            holder.tvName.setText(item.getName());
            holder.tvEmail.setText(item.getEmail());
            // A member is Pending until they have a patient id, Active after; only the Active case
            // changes the status background.
            holder.tvStatus.setText(TextUtils.isEmpty(item.getPatientId()) ? "Pending" : "Active");
            if (!TextUtils.isEmpty(item.getPatientId())) {
                holder.tvStatus.setBackgroundResource(R.drawable.bg_round_green_active);
            }
            // INVISIBLE rather than GONE keeps the resend button's space, so active and pending
            // rows line up.
            holder.ivInvite.setVisibility(TextUtils.isEmpty(item.getPatientId()) ? View.VISIBLE : View.INVISIBLE);
            if(item.getRelationshipName()!=null)
            {
                holder.tvRelation.setText(item.getRelationshipName());
            } else {
                holder.tvRelation.setText(holder.defRelation);
            }
            if(item.getAge()!=null)
            {
                holder.tvAge.setText(item.getAge());
            } else {
                holder.tvAge.setText(holder.defAge);
            }

            // Policy and card columns change only when the flag is "1". Otherwise the layout's
            // default text is restored.
            if(item.getIsParentPolicy()!=null && item.getIsParentPolicy().equalsIgnoreCase("1"))
            {
                holder.tvPolicy.setText("YES");
            } else {
                holder.tvPolicy.setText(holder.defPolicy);
            }

            if(item.getIsParentCC()!=null && item.getIsParentCC().equalsIgnoreCase("1"))
            {
                holder.tvCard.setText("YES");
            } else {
                holder.tvCard.setText(holder.defCard);
            }
            // Listeners are set again on every bind so a recycled holder acts on the item it now
            // shows, captured as final above.
            holder.ivInvite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Insurance accounts resend through the insuinvitee endpoint, others through
                    // the subscription invite endpoint.
                    if(isInsurance) {
                        resendInviteFamilyMemberInsurance(item.getId(), item.getEmail(), item.getIsKid(), item.getToken());
                    }else {
                        resendInviteFamilyMember(item.getEmail(), item.getIsKid(), item.getToken());
                    }
                }
            });
            holder.ivDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removal always goes through a confirmation dialog first.
                    dialogDeleteFamilyMember(item);
                }
            });

            holder.ivOther.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showMoreOptions(item, holder.ivOther);
                }
            });

            try {
                // Family and sub-specialist plans hide the policy column and reuse the card column
                // as a "Parent Plan" marker. This runs after the card text is set, so its "Yes"
                // replaces the value chosen above.
                if(dataSingleton.getInstance().currentSubcription!=null && (dataSingleton.getInstance().currentSubcription.getString("stripe_plan").equalsIgnoreCase("family") || dataSingleton.getInstance().currentSubcription.getString("stripe_plan").equalsIgnoreCase("sub-specialist-plan")))
                {
                    holder.tvPolicy.setVisibility(View.GONE);
                    holder.tvPolicyLbl.setVisibility(View.GONE);
                    holder.tvCardLbl.setText("Parent Plan");
                    holder.tvCard.setText("Yes");

                }
            } catch (JSONException e) {
                // A subscription without "stripe_plan" leaves the columns as bound above.
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // Counts the list this adapter was built with, not the fragment's current mList.
            return mItems.size();
        }

        /**
         * Caches the row's views and the text each one had when the layout was inflated.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            private TextView tvName;
            private TextView tvEmail;
            private TextView tvType;
            private TextView tvStatus;
            private TextView ivInvite;
            private ImageView ivDelete, ivOther;
            private TextView tvRelation,tvAge,tvPolicy, tvCard;
            private TextView tvPolicyLbl, tvCardLbl;
            private CharSequence defRelation, defAge, defPolicy, defCard;

            public ViewHolder(View itemView) {
                super(itemView);

                tvName = (TextView) itemView.findViewById(R.id.tvName);
                tvEmail = (TextView) itemView.findViewById(R.id.tvEmail);
                tvType = (TextView) itemView.findViewById(R.id.tvType);
                tvStatus = (TextView) itemView.findViewById(R.id.tvStatus);
                ivInvite = (TextView) itemView.findViewById(R.id.ivInvite);
                ivDelete = (ImageView) itemView.findViewById(R.id.ivDelete);
                ivOther = (ImageView) itemView.findViewById(R.id.ivOther);
                tvRelation = (TextView) itemView.findViewById(R.id.tvRelation);
                tvAge = (TextView) itemView.findViewById(R.id.tvAge);
                tvPolicy = (TextView) itemView.findViewById(R.id.tvPolicy);
                tvCard = (TextView) itemView.findViewById(R.id.tvCard);
                tvPolicyLbl = (TextView) itemView.findViewById(R.id.tvPolicyLbl);
                tvCardLbl = (TextView) itemView.findViewById(R.id.tvCardLbl);
                // Captured once, before any bind changes these views, so a recycled row can be
                // reset to the layout's text when an item lacks a value.
                defRelation = tvRelation.getText();
                defAge = tvAge.getText();
                defPolicy = tvPolicy.getText();
                defCard = tvCard.getText();
            }
        }
    }

    /**
     * Posts an insurance invite with parent patient id, email, kid flag, name and the policy and
     * billing flags, then reloads the list on success. Unlike the plain invite, it needs no
     * current subscription.
     */
    private void inviteFamilyMemberInsurance(String Name, String emailId, String isChild,String isPolicy) {
        try {
            parent.showIndicator();
            RequestParams requestData = new RequestParams();
            requestData.put("parent_patient_id", dataSingleton.getInstance().currentPatient.getId());
            requestData.put("email", emailId);
            requestData.put("is_kid", isChild);
            requestData.put("name", Name);
            requestData.put("is_parent_policy", isPolicy);
            // The billing flag is read here, when the request is built, rather than passed in;
            // resetView leaves this box unchanged afterwards.
            requestData.put("is_parent_cc", cbIsBilling.isChecked() ? "1" : "0");
            ARHTTPClient.post("subscription/insuinvitee", requestData, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject responseData) {
                    parent.hideIndicator();
                    getFamilyMembers();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    parent.hideIndicator();

                    try {
                        if(errorResponse != null && errorResponse.has("data") && errorResponse.getJSONObject("data").has("errors")) {
                            String errorDates = errorResponse.getJSONObject("data").getJSONObject("errors").getString("email");
                            parent.simpleDialog(errorDates);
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
     * Only the token, placed in the path, identifies the invite; the request form is empty.
     */
    private void resendInviteFamilyMemberInsurance(String Id , String emailId, String isChild, String familyMemberToken) {
        try {
            parent.showIndicator();
            RequestParams requestData = new RequestParams();
            ARHTTPClient.post("subscription/insuinvitee/" + familyMemberToken + "/resend", requestData, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject responseData) {
                    parent.hideIndicator();
                    try {
                        parent.simpleDialog(responseData.getJSONObject("data").getBoolean("sent") ? "Resent invitation successfully." : "Resend invite failed.");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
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
     * Deletes by id and token, then reloads the list after any successful response, even when
     * data.deleted is false or missing.
     */
    private void deleteFamilyMemberInsurance(String Id, String emailId, String isChild, String familyMemberToken) {
        try {
            parent.showIndicator();
            RequestParams requestData = new RequestParams();
            requestData.put("id", Id);
            // A null token is sent as an empty string so the form always carries the key.
            requestData.put("token",(familyMemberToken==null)?"":familyMemberToken);
            ARHTTPClient.delete("subscription/addinvites", requestData, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject responseData) {
                    parent.hideIndicator();
                    try {
                        parent.simpleDialog(responseData.getJSONObject("data").getBoolean("deleted") ? "Deleted Family Member successfully." : "Failed to delete Family Member.");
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
     * Asks for confirmation before removal. The dialog cannot be cancelled by back or outside
     * taps, so only NO or YES closes it.
     */
    private void dialogDeleteFamilyMember(final FamilyMemberData item) {

                final Dialog dialog = new Dialog(parent);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.custom_dialog4);

                TextView description = dialog.findViewById(R.id.txt_dia);
                description.setText("ARE YOU SURE YOU WISH TO REMOVE THIS PERSON FROM YOUR FAMILY PLAN? (IF THE PERSON HAS ALREADY SIGNED UP THEY WILL LOSE ACCESS TO THEIR ACCOUNT)".toUpperCase());

                Button dialogButton = (Button) dialog.findViewById(R.id.btn_no);
                dialogButton.setText("NO");
                dialogButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v)
                    {
                        dialog.dismiss();
                    }
                });

                Button dialogYes = dialog.findViewById(R.id.btn_yes);
                dialogYes.setText("YES");
                dialogYes.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v)
                    {
                        dialog.dismiss();
                        // Both insurance and plain accounts delete through the insurance endpoint.
                        deleteFamilyMemberInsurance(item.getId(), item.getEmail(), item.getIsKid(), item.getToken());
                    }
                });

                // Copies the window's current attributes and widens the dialog to the screen width
                // with height fitting its content, applying them after show().
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(dialog.getWindow().getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                dialog.show();
                dialog.setCancelable(false);
                dialog.getWindow().setAttributes(lp);


        }

    /**
     * Loads all invitees of the current patient. A successful response replaces mList and rebuilds
     * the adapter; a failure only hides the indicator and keeps the old list on screen.
     */
    private void getFamilyMembersInsurance() {
        parent.showIndicator();
        RequestParams requestData = new RequestParams();
        requestData.put("parent_patient_id", dataSingleton.getInstance().currentPatient.getId());
        ARHTTPClient.get("subscription/add-invitees", requestData, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {

                Log.e("getFamilyMembers", "========getFamilyMembers Response:======== " + jsonObject);
                try {
                    Gson gson = new Gson();
                    // data.invite is read as a string and parsed by Gson into a list of
                    // FamilyMemberData.
                    String patients = jsonObject.getJSONObject("data").getString("invite");
                    mList = gson.fromJson(patients, new TypeToken<List<FamilyMemberData>>() {
                    }.getType());
                    setDatToList();
                } catch (JSONException e) {
                    // A response without data.invite leaves the previous list and adapter in
                    // place.
                    e.printStackTrace();
                }
                // Hidden after parsing and binding, on both the parsed and the JSONException path.
                parent.hideIndicator();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                parent.hideIndicator();
            }
        });
    }

    /**
     * Confirms before removing a member's credit card access; only the buttons close it.
     */
    private void dialogRemoveCardAccess(final FamilyMemberData item) {
        final Dialog dialog = new Dialog(parent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog4);

        TextView description = dialog.findViewById(R.id.txt_dia);
        description.setText("ARE YOU SURE YOU WANT TO REMOVE CREDIT CARD ACCESS".toUpperCase());

        Button dialogButton = (Button) dialog.findViewById(R.id.btn_no);
        dialogButton.setText("NO");
        dialogButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });

        Button dialogYes = dialog.findViewById(R.id.btn_yes);
        dialogYes.setText("YES");
        dialogYes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                // Sends the member's id, which the request places in the path.
                removeCardAccess(item.getId());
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
     * Confirms before giving a member access to the parent's credit card for billing.
     */
    private void dialogProvideCardAccess(final FamilyMemberData item) {

         final Dialog dialog = new Dialog(parent);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.custom_dialog4);

                TextView description = dialog.findViewById(R.id.txt_dia);
                description.setText("ARE YOU SURE YOU WANT TO PROVIDE CREDIT CARD ACCESS FOR THEIR ACCOUNT BILLING".toUpperCase());

                Button dialogButton = (Button) dialog.findViewById(R.id.btn_no);
                dialogButton.setText("NO");
                dialogButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v)
                    {
                        dialog.dismiss();
                    }
                });

                Button dialogYes = dialog.findViewById(R.id.btn_yes);
                dialogYes.setText("YES");
                dialogYes.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v)
                    {
                        dialog.dismiss();
                        // Sends the member's id, which becomes part of the request path.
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
     * Sends a DELETE with an empty form and the member id in the path. Success is a "result" of
     * "success" in any letter case, and the list reloads after any successful response.
     */
    private void removeCardAccess(String Id) {
        try {
            parent.showIndicator();
            RequestParams requestData = new RequestParams();


            Log.e("===params==","=============params============"+requestData.toString());
            ARHTTPClient.delete("subscription/cc-access/"+Id, requestData, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject responseData) {
                    parent.hideIndicator();

                    Log.e("RemoveAccess", "=====RemoveAccess Response:========" + responseData);

                    try {
                        // A response without "result" throws and skips the dialog; the reload
                        // below still runs.
                        parent.simpleDialog(responseData.getString("result").equalsIgnoreCase("success") ? "Removed credit card access successfully." : "Failed to Remove credit card access.");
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
     * Sends a PUT with an empty JSON body and the member id in the path, then reloads the list so
     * the card column and popup choice reflect the change.
     */
    private void provideCardAccess(String Id) {
        try {
            parent.showIndicator();
            JSONObject requestData = new JSONObject();
            ARHTTPClient.put("subscription/cc-access/"+Id, requestData, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject responseData) {
                    parent.hideIndicator();

                    Log.e("provideAccess", "=====provideCardAccess Response:========" + responseData);

                    try {
                        // Only a "result" equal to "success", ignoring case, counts as granted;
                        // anything else shows the failure message.
                        parent.simpleDialog(responseData.getString("result").equalsIgnoreCase("success") ? "Credit card access provided." :"Failed to provide credit card access.");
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
}
