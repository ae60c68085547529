/*
 * Lets the user choose whether the appointment is with a general doctor or a specialist, and
 * choose a payment method. The header reads "virtual" or "in person" depending on a global flag.
 * All checkbox changes go to one listener. That listener keeps each group to one choice and writes
 * the general/specialist choice into GlobalMethods. The Next button later reads that flag to
 * decide which doctor-list screen to push. onCreateView must set parent and view before the setup
 * helpers run, because both helpers use them.
 */
package com.zalvalor.freestate.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.utils.GlobalMethods;

/** Select who the appointment is with (general or specialist) and the payment method. **/

public class AppointmentWithTypeFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {


    /**
     * Inflated layout; setUpHeader and SetUpUI look up every widget through it, so it must be
     * assigned before they run.
     */
    public View view;
    private CheckBox cbGeneral;
    private CheckBox cbSpecialist;
    private CheckBox cbDebitCard;
    private CheckBox cbPaypal;
    private CheckBox cbCashApp;
    private CheckBox cbCheque;
    private TextView tvCheque;
    private TextView tvChequeInfo;
    public TextView navTitleName;
    /**
     * Hosting activity, cast in onCreateView and used for back-stack navigation, dialogs and
     * fragment replacement.
     */
    MainActivity parent;


    public AppointmentWithTypeFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The cast throws ClassCastException if this fragment is hosted by any activity other than
        // MainActivity.
        parent = ((MainActivity) getActivity());
        view = inflater.inflate(R.layout.fragment_appointment_with_type, container, false);

        setUpHeader();
        SetUpUI();
        return view;
    }

    private void setUpHeader() {



        // The flag is read only while the view is built, so a later change to it does not update a
        // title that is already shown.
        if (GlobalMethods.SELECTED_APPOINTMENT_TYPE_IS_VIRTUAL){
            ((TextView) view.findViewById(R.id.head_text)).setText(getResources().getString(R.string.virtual_appointment));
        }else {
            ((TextView) view.findViewById(R.id.head_text)).setText(getResources().getString(R.string.in_person_appointment));
        }

        view.findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops the back-stack entry, returning to the screen that pushed this one.
                parent.getSupportFragmentManager().popBackStack();
            }
        });

    }

    private void SetUpUI() {

        cbGeneral = (CheckBox) view.findViewById(R.id.cbGeneral);
        cbSpecialist = (CheckBox) view.findViewById(R.id.cbSpecialist);
        cbDebitCard = (CheckBox) view.findViewById(R.id.cbDebitCard);
        cbPaypal = (CheckBox) view.findViewById(R.id.cbPaypal);
        cbCashApp = (CheckBox) view.findViewById(R.id.cbCashApp);
        cbCheque = (CheckBox) view.findViewById(R.id.cbCheque);
        tvCheque = (TextView) view.findViewById(R.id.tvCheque);
        tvChequeInfo = (TextView) view.findViewById(R.id.tvChequeInfo);

        // One listener serves all six boxes; onCheckedChanged tells them apart by view id.
        cbGeneral.setOnCheckedChangeListener(this);
        cbSpecialist.setOnCheckedChangeListener(this);
        cbDebitCard.setOnCheckedChangeListener(this);
        cbPaypal.setOnCheckedChangeListener(this);
        cbCashApp.setOnCheckedChangeListener(this);
        cbCheque.setOnCheckedChangeListener(this);


        // Only the debit card box can be ticked by the user; setChecked calls from code still
        // change the disabled boxes.
        cbPaypal.setEnabled(false);
        cbCashApp.setEnabled(false);
        cbCheque.setEnabled(false);

        // The cheque option is shown only for in-person appointments; for virtual ones it keeps
        // whatever visibility the layout gives it.
        if(!GlobalMethods.SELECTED_APPOINTMENT_TYPE_IS_VIRTUAL){
            cbCheque.setVisibility(View.VISIBLE);
            tvCheque.setVisibility(View.VISIBLE);
        }

        view.findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Only the general/specialist choice is required here; the payment boxes are not
                // checked before moving on.
                if (!cbGeneral.isChecked() && !cbSpecialist.isChecked()) {
                    parent.simpleDialog(getString(R.string.select_appointment_with_type));
                } else {

                    // The flag holds whatever the most recent general/specialist change wrote in
                    // onCheckedChanged.
                    if (GlobalMethods.IS_APPOINTMENT_SPECIALIST) {
                        SpecialistDoctorListFragment specialistDoctorListFragment = new SpecialistDoctorListFragment();
                        parent.replaceFragmentAddBackstack(specialistDoctorListFragment);
                    } else {

                        DoctorListTabFragment doctorListTabFragment = new DoctorListTabFragment();
                        parent.replaceFragmentAddBackstack(doctorListTabFragment);


                    }

                }
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Every case below runs on both checking and unchecking, with b telling which.
        switch (compoundButton.getId()) {

            case R.id.cbGeneral:
                // Ticking general while specialist is ticked unchecks specialist, whose callback
                // runs at once and sets the flag to true. Control then returns here and sets it to
                // false, so the final value is false.
                if (b)
                    cbSpecialist.setChecked(false);
                // Runs whether the box was checked or unchecked, and each change also empties the
                // audio/video list kept in GlobalMethods.
                GlobalMethods.IS_APPOINTMENT_SPECIALIST = false;
                GlobalMethods.clearAudioVideoList();
                break;
            case R.id.cbSpecialist:
                if (b)
                    cbGeneral.setChecked(false);
                GlobalMethods.IS_APPOINTMENT_SPECIALIST = true;
                GlobalMethods.clearAudioVideoList();
                break;
            // The four payment boxes act as one radio group: any change to one clears the other
            // three. Each box cleared this way calls back into this method and hides the cheque
            // info again.
            case R.id.cbDebitCard:
                cbPaypal.setChecked(false);
                cbCashApp.setChecked(false);
                cbCheque.setChecked(false);
                tvChequeInfo.setVisibility(View.GONE);
                break;
            case R.id.cbPaypal:
                cbDebitCard.setChecked(false);
                cbCashApp.setChecked(false);
                cbCheque.setChecked(false);
                tvChequeInfo.setVisibility(View.GONE);
                break;
            case R.id.cbCashApp:
                cbDebitCard.setChecked(false);
                cbPaypal.setChecked(false);
                cbCheque.setChecked(false);
                tvChequeInfo.setVisibility(View.GONE);
                break;
            // The cheque info text is shown only while the cheque box is ticked; any other payment
            // change hides it.
            case R.id.cbCheque:
                cbDebitCard.setChecked(false);
                cbPaypal.setChecked(false);
                cbCashApp.setChecked(false);

                if (b)
                    tvChequeInfo.setVisibility(View.VISIBLE);
                else
                    tvChequeInfo.setVisibility(View.GONE);
                break;
        }
    }


}
