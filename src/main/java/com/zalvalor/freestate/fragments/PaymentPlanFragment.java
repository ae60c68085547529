/*
 * Lists subscription plans fetched from the server as checkable rows and routes the user to the
 * next step once one is chosen. onCreateView starts three async requests: family invites into
 * mList, the same endpoint again into mInsuranceList, and the plan list, whose reply setPlanData
 * renders. The chosen plan lives in dataSingleton.selectedPlan, shared with other screens.
 * Checking a row stores it and redraws the list so only the matching row shows selected. The Next
 * handler reads that plan, the current subscription and both member lists to choose between the
 * payment, family member and health insurance screens or a confirmation dialog.
 */
package com.zalvalor.freestate.fragments;

import android.app.Dialog;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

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

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentPlanFragment extends Fragment {
    View _view;
    MainActivity parent;
    /**
     * Holds the plan rows; setPlanData empties it before each redraw.
     */
    LinearLayout mContainerView = null;
    /**
     * Passed to every PaymentFragment opened from this screen.
     */
    boolean fromHomeScreen = false;
    /**
     * Invites from getFamilyMembers. Stays null until that reply arrives, or if it fails.
     */
    List<FamilyMemberData> mList;
    /**
     * Filled from the same endpoint by getFamilyMembersInsurance. Stays null until that reply
     * arrives, or if it fails.
     */
    List<FamilyMemberData> mInsuranceList;

    /**
     * The framework recreates fragments through this constructor, which resets the shared flag to
     * false. onCreateView then reads the saved argument back.
     */
    public PaymentPlanFragment() {
        GlobalMethods.APPOINTMENT_AFTER_PLAN = false;
    }

    /**
     * Stores the flag both in the global and in the arguments, so the value survives recreation
     * through the no-argument constructor.
     */
    public PaymentPlanFragment(boolean isAptPlan) {
        GlobalMethods.APPOINTMENT_AFTER_PLAN = isAptPlan;
        Bundle args = new Bundle();
        args.putBoolean("isAptPlan", isAptPlan);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restores the flag the arguments carried, overriding the reset done by the no-argument
        // constructor.
        if (getArguments() != null) GlobalMethods.APPOINTMENT_AFTER_PLAN = getArguments().getBoolean("isAptPlan");
        _view = inflater.inflate(R.layout.fragment_payment_plan, container, false);
        parent = (MainActivity) getActivity();
        dataSingleton.getInstance().isPolicy = false;
        // The three requests run in parallel and their replies can come back in any order. A Next
        // tap made before the member replies land sees null lists and takes the no-members
        // branches.
        getFamilyMembers();
        getFamilyMembersInsurance();
        getPaymentPlans("");
        TextView mHeaderTitle = (TextView) _view.findViewById(R.id.head_text);
        mHeaderTitle.setText(getString(R.string.subscription_plans));
        _view.findViewById(R.id.back).setVisibility(View.GONE);
        _view.findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        mContainerView = (LinearLayout) _view.findViewById(R.id.container);
        _view.findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    // Unchecking a row stores an empty JSONObject. The has("identifier") test
                    // therefore catches that case as well as a null plan and shows the prompt.
                    if (dataSingleton.getInstance().selectedPlan == null || !dataSingleton.getInstance().selectedPlan.has("identifier")) {
                        parent.simpleDialog("Please select a plan.");
                        return;
                    }

                    // Family and sub-specialist plans: with parent card access, go straight to
                    // payment; otherwise existing members open the member screen, and none opens
                    // the add-someone dialog.
                    if (dataSingleton.getInstance().selectedPlan.getString("identifier").equalsIgnoreCase("family") || dataSingleton.getInstance().selectedPlan.getString("identifier").equalsIgnoreCase("sub-specialist-plan")) {
                        if (dataSingleton.getInstance().isParentCardAccess) {
                            ((MainActivity) getActivity()).replaceFragmentAddBackstack(new PaymentFragment(fromHomeScreen));
                        } else {
                            if (mInsuranceList != null && mInsuranceList.size() > 0) {
                                ((MainActivity) getActivity()).replaceFragmentAddBackstack(new FamilyMemberFragment());
                            } else {
                                dialogAddFamily(false);
                            }
                        }

                    } else if (dataSingleton.getInstance().selectedPlan.getString("identifier").equalsIgnoreCase("insurance")) {

                        // Empties the shared insurance card list before any insurance flow starts.
                        dataSingleton.getInstance().insuranceCards.clear();
                        if (dataSingleton.getInstance().isParentCardAccess) {
                            ((MainActivity) getActivity()).replaceFragmentAddBackstack(new HealthInsuranceFragment(true));
                        } else {
                            if (mInsuranceList != null && mInsuranceList.size() > 0) {
                                ((MainActivity) getActivity()).replaceFragmentAddBackstack(new FamilyMemberFragment(true));
                            } else {
                                dialogAddFamily(true);
                            }
                        }

                    } else {
                        // Any other plan: a current family, sub-specialist or insurance
                        // subscription that still has members blocks the switch with a message.
                        // For example, stripe_plan "family" with 2 invites shows
                        // remove_family_member, while 0 invites goes to payment. A current
                        // subscription without "stripe_plan" throws JSONException, the catch
                        // prints it, and nothing opens.
                        if (dataSingleton.getInstance().currentSubcription != null && dataSingleton.getInstance().currentSubcription.getString("stripe_plan").equalsIgnoreCase("family")) {
                            if (mList != null && mList.size() > 0) {
                                parent.simpleDialog(getString(R.string.remove_family_member));
                            } else {
                                ((MainActivity) getActivity()).replaceFragmentAddBackstack(new PaymentFragment(fromHomeScreen));
                            }
                        } else if (dataSingleton.getInstance().currentSubcription != null && dataSingleton.getInstance().currentSubcription.getString("stripe_plan").equalsIgnoreCase("sub-specialist-plan")) {
                            if (mList != null && mList.size() > 0) {
                                parent.simpleDialog(getString(R.string.remove_family_member));
                            } else {
                                ((MainActivity) getActivity()).replaceFragmentAddBackstack(new PaymentFragment(fromHomeScreen));
                            }
                        } else if (dataSingleton.getInstance().currentSubcription != null && dataSingleton.getInstance().currentSubcription.getString("stripe_plan").equalsIgnoreCase("insurance")) {
                            // Insurance subscriptions are checked against mInsuranceList rather
                            // than mList.
                            if (mInsuranceList != null && mInsuranceList.size() > 0) {
                                parent.simpleDialog(getString(R.string.remove_family_member));
                            } else {
                                ((MainActivity) getActivity()).replaceFragmentAddBackstack(new PaymentFragment(fromHomeScreen));
                            }
                        } else {
                            ((MainActivity) getActivity()).replaceFragmentAddBackstack(new PaymentFragment(fromHomeScreen));
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        return _view;

    }

    /**
     * An empty string means no coupon, and the coupon parameter is only sent when it is non-empty.
     */
    void getPaymentPlans(final String couponapplied) {
        RequestParams params = new RequestParams();
        if (!couponapplied.isEmpty())
            params.put("coupon", couponapplied);
        ARHTTPClient.get("subscription/plans", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Hides the indicator shown by getFamilyMembers; whichever of the two replies
                // comes first hides it.
                parent.hideIndicator();
                setPlanData(response);

            }


            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                parent.hideIndicator();
                // A failed coupon request reloads the plans without the coupon. A failed plain
                // request stops here, so the fallback runs at most once per call.
                parent.simpleDialog("Please try again later");
                // Fall back to the plans without a coupon
                if (!couponapplied.isEmpty())
                    getPaymentPlans("");
            }
        });
    }

    private void setPlanData(final JSONObject response) {
        JSONArray jsonArray = null;
        try {
            // A reply without data or plans leaves jsonArray null, so the rows already on screen
            // stay as they were.
            JSONObject mParentObject = response.getJSONObject("data");
            jsonArray = mParentObject.getJSONArray("plans");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (jsonArray != null && jsonArray.length() != 0) {
            final LayoutInflater inflater = (LayoutInflater) parent.getSystemService(parent.LAYOUT_INFLATER_SERVICE);
            // Redraws from scratch, because this runs again on every check change.
            if (mContainerView.getChildCount() > 0) {
                mContainerView.removeAllViews();
            }
            boolean isApplied = false;
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    final JSONObject row = jsonArray.getJSONObject(i);
                    View view = inflater.inflate(R.layout.list_payment_plan_item, null);
                    final View myView = view;
                    final CheckBox checkBox = (CheckBox) view.findViewById(R.id.cbPlan);
                    if (!isApplied)
                        isApplied = row.getBoolean("coupon_applied");
                    TextView text1 = (TextView) view.findViewById(R.id.header_title);
                    // The current price goes in header_title; the previous price goes in
                    // header_title2 further down.
                    final String apname = row.getString("amount_formatted");
                    row.getString("amount_formatted");
                    text1.setText(apname);
                    final String creditCardOpt = row.getString("previous_amount_formatted");
                    // text1 now points at header_title2, which the previous-price code below
                    // fills.
                    text1 = (TextView) view.findViewById(R.id.header_title2);
                    text1.setText("");
                    TextView text2 = (TextView) view.findViewById(R.id.header_title3);
                    text2.setText(row.getString("interval_type").toLowerCase());
                    TextView text_Name = (TextView) view.findViewById(R.id.header_title4);
                    text_Name.setText(row.getString("name").toUpperCase());
                    TextView description = (TextView) view.findViewById(R.id.header_title5);
                    GlobalMethods.setHTMLText(description, row.getString("description"));

                    mContainerView.addView(view);

                    // Show the previous price struck through when there is one
                    if (creditCardOpt == null || creditCardOpt.isEmpty() || creditCardOpt.equalsIgnoreCase("null")) {
                        // An empty value, null or the text "null" all leave header_title2 blank.
                        text1.setText("");
                    } else {
                        text1.setText(creditCardOpt);
                        // ORs in the strike-through flag so the view's other paint flags are kept.
                        text1.setPaintFlags(text1.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    }
                    view.findViewById(R.id.imgInfo).setVisibility(View.VISIBLE);
                    // The info icon opens LearnMoreFragment for this row's identifier.
                    view.findViewById(R.id.imgInfo).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                ((MainActivity) getActivity()).replaceFragmentAddBackstack(new LearnMoreFragment(row.getString("identifier")));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    try {
                        // Marks the row whose identifier matches the shared selection, ignoring
                        // case. This is done before the listener is attached, so this setChecked
                        // does not trigger a redraw.
                        if (dataSingleton.getInstance().selectedPlan != null && dataSingleton.getInstance().selectedPlan.has("identifier")) {
                            if (dataSingleton.getInstance().selectedPlan.getString("identifier").equalsIgnoreCase(row.getString("identifier"))) {
                                checkBox.setChecked(true);
                                view.findViewById(R.id.lytPlanPrice).setBackgroundColor(parent.getResources().getColor(R.color.plan_color_select));
                            }
                        }

                        // Checking stores this row and then setPlanData redraws every row, so a
                        // row checked earlier loses its mark. Unchecking stores an empty object.
                        // Either way the coupon in dataSingleton is cleared after the redraw.
                        checkBox.setOnCheckedChangeListener(
                                new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView,
                                                                 boolean isChecked) {
                                        if (isChecked) {
                                            dataSingleton.getInstance().selectedPlan = row;
                                            myView.findViewById(R.id.lytPlanPrice).setBackgroundColor(parent.getResources().getColor(R.color.plan_color_select));
                                        } else {
                                            dataSingleton.getInstance().selectedPlan = new JSONObject();
                                        }
                                        setPlanData(response);
                                        dataSingleton.getInstance().couponapplied = "";
                                    }
                                });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Appends a row that clears the shared insurance cards and opens FamilyMemberFragment in
     * insurance mode. A current family subscription that still has invites shows the remove-member
     * message instead.
     */
    private void addInsuranceOption(LayoutInflater inflater) {
        View header = inflater.inflate(R.layout.list_payment_plan_insurance, null);
        header.findViewById(R.id.lytInsurance).setOnClickListener(view -> {
            try {
                if (dataSingleton.getInstance().currentSubcription != null && dataSingleton.getInstance().currentSubcription.getString("stripe_plan").equalsIgnoreCase("family")) {
                    if (mList != null && mList.size() > 0) {
                        parent.simpleDialog(getString(R.string.remove_family_member));
                    } else {
                        dataSingleton.getInstance().insuranceCards.clear();
                        parent.replaceFragmentAddBackstack(new FamilyMemberFragment(true));
                    }
                } else {
                    dataSingleton.getInstance().insuranceCards.clear();
                    parent.replaceFragmentAddBackstack(new FamilyMemberFragment(true));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
        mContainerView.addView(header);
    }

    /**
     * Appends a row whose tap goes straight to the dashboard.
     */
    private void addMedicalEmergencyOption(LayoutInflater inflater) {
        View header = inflater.inflate(R.layout.list_payment_plan_emergency, null);

        header.findViewById(R.id.lytEmergency).setOnClickListener(view -> navigateToDashboard());

        mContainerView.addView(header);
    }


    private void navigateToDashboard() {
        int currentStep = 7;
        // Passes step 7 to ARHTTPClient.updateCurrentOnboardingStep before leaving this screen.
        ARHTTPClient.updateCurrentOnboardingStep(currentStep);
        // Pops to the root, then replaces it without a back stack entry, so Back cannot return to
        // the plan list.
        parent.popToRoot();
        parent.getConstants();
        parent.replaceFragmentNoBackstack(new AppFragment());
        parent.oneSignalSync();
    }

    /*
    REST Service Method to Get Family Members
    * */

    private void getFamilyMembers() {
        // Shows the loading indicator that either this reply or the plans reply hides.
        parent.showIndicator();
        RequestParams params = new RequestParams();
        // currentPatient must be set, or getId throws before any request is sent.
        params.put("parent_patient_id", dataSingleton.getInstance().currentPatient.getId());
        ARHTTPClient.get("subscription/addinvites", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("getFamilyMembers", "getFamilyMembers Response:" + response);
                try {
                    Gson gson = new Gson();
                    JSONObject mParentObject = response.getJSONObject("data");
                    String data = mParentObject.getString("invite");
                    // Gson turns the invite array text into FamilyMemberData objects. A
                    // JSONException leaves mList unchanged, and the indicator is still hidden.
                    List<FamilyMemberData> mData = gson.fromJson(data, new TypeToken<List<FamilyMemberData>>() {
                    }.getType());
                    mList = mData;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                parent.hideIndicator();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                parent.hideIndicator();
            }
        });

    }

    /**
     * Uses the same request as getFamilyMembers but stores the result in mInsuranceList, shows no
     * indicator and ignores failures.
     */
    private void getFamilyMembersInsurance() {
        RequestParams params = new RequestParams();
        params.put("parent_patient_id", dataSingleton.getInstance().currentPatient.getId());
        ARHTTPClient.get("subscription/addinvites", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    Gson gson = new Gson();
                    JSONObject mParentObject = response.getJSONObject("data");
                    String data = mParentObject.getString("invite");
                    List<FamilyMemberData> mData = gson.fromJson(data, new TypeToken<List<FamilyMemberData>>() {
                    }.getType());
                    mInsuranceList = mData;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        });

    }

    /**
     * Asks whether to add anyone. NO goes on to health insurance or payment, and YES goes to the
     * family member screen, with insurance mode following isInsurance.
     */
    private void dialogAddFamily(final boolean isInsurance) {
        final Dialog dialog = new Dialog(parent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancellable while the dialog is being built; it becomes cancellable right after
        // show.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog4);
        TextView txt_dia = (TextView) dialog.findViewById(R.id.txt_dia);
        txt_dia.setText("Do you want to add anyone to your plan?".toUpperCase());
        Button btnNo = (Button) dialog.findViewById(R.id.btn_no);
        btnNo.setText("NO");
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (isInsurance) {
                    ((MainActivity) getActivity()).replaceFragmentAddBackstack(new HealthInsuranceFragment(true));
                } else {
                    ((MainActivity) getActivity()).replaceFragmentAddBackstack(new PaymentFragment(fromHomeScreen));
                }
            }

        });
        Button btnYes = (Button) dialog.findViewById(R.id.btn_yes);
        btnYes.setText("YES");
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (isInsurance) {
                    ((MainActivity) getActivity()).replaceFragmentAddBackstack(new FamilyMemberFragment(true));
                } else {
                    ((MainActivity) getActivity()).replaceFragmentAddBackstack(new FamilyMemberFragment());
                }
            }
        });
        // Copies the window's attributes and widens the dialog to full width. The attributes are
        // applied after show.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.show();
        dialog.setCancelable(true);
        dialog.getWindow().setAttributes(lp);
    }
}
