/*
 * Shows the title and description of the plan held in dataSingleton.selectedPlan as a cancelable
 * dialog without a title bar. onCreateView inflates the layout, removes the title feature and
 * calls setUpUI. setUpUI fills both texts and makes the back button dismiss the dialog.
 */
package com.zalvalor.freestate.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.zalvalor.freestate.utils.GlobalMethods;

public class SubscriptionPlanDetailsDialogFragment extends DialogFragment implements View.OnClickListener {

    private View view;
    private MainActivity parent;
    private TextView tvTitle;
    private TextView tvDescription;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_subscription_plan_details_dialog, container, false);
        parent = (MainActivity) getActivity();
        // Window features must be requested before the dialog's content is shown, so the title bar
        // is removed here during view creation.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        setUpUI();
        return view;
    }

    private void setUpUI() {
        tvTitle = view.findViewById(R.id.tvTitle);
        tvDescription = view.findViewById(R.id.tvDescription);
        view.findViewById(R.id.btnBack).setOnClickListener(this);
        setCancelable(true);

        // The identifier is shown upper-cased and the description is rendered as HTML. Any
        // exception while reading selectedPlan is caught, which leaves the affected texts as the
        // layout set them.
        try {
            tvTitle.setText(dataSingleton.getInstance().selectedPlan.getString("identifier").toUpperCase());
            GlobalMethods.setHTMLText(tvDescription, dataSingleton.getInstance().selectedPlan.getString("description"));
        }
        catch (Exception  ex) {
            ex.printStackTrace();
        }

    }

    private void setHeaderTitle() {
        ((TextView) view.findViewById(R.id.head_text)).setText(getResources().getString(R.string.delete_account));
    }

    @Override
    public void onClick(View v) {
        // Only btnBack is registered with this listener.
        switch (v.getId()) {
            case R.id.btnBack:
                dismiss();
                break;
        }
    }
}
