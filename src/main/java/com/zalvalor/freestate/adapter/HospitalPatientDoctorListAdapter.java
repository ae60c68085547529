/*
 * RecyclerView adapter for a hospital patient's care providers. Each row inflates
 * list_item_hospital_patient_doctor and shows one HospitalPatientDoctor's HCP name prefixed with
 * "Dr. ", its hospital name and its appointment name. The constructor keeps the caller's list
 * itself, so changes the caller makes appear once the adapter is notified.
 */
package com.zalvalor.freestate.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.interfaces.ClickEventAddRemoveValue;
import com.zalvalor.freestate.models.hospitalpatient.HospitalPatientDoctor;

import java.util.List;

/**
 * Lists the care providers of a hospital patient: doctor, hospital and the visit's name.
 */
public class HospitalPatientDoctorListAdapter extends RecyclerView.Adapter<HospitalPatientDoctorListAdapter.ViewHolder> {

    /**
     * The caller's list, held by reference rather than copied.
     */
    private List<HospitalPatientDoctor> mItems;
    private Context mContext;

    /**
     * The rows have no actions, so eventAddRemoveValue is not used; the dashboard passes null.
     */
    public HospitalPatientDoctorListAdapter(Context context, List<HospitalPatientDoctor> mList, ClickEventAddRemoveValue eventAddRemoveValue) {
        this.mItems = mList;
        this.mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_hospital_patient_doctor, parent, false);
        ViewHolder lstHolder = new ViewHolder(v);
        // The holder is also set as the row's tag, though binding gets it from RecyclerView rather
        // than from the tag.
        v.setTag(lstHolder);
        return lstHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final HospitalPatientDoctor item = mItems.get(position);
        // A name X is shown as "Dr. X".
        holder.tvName.setText("Dr. " + item.getHcpName());
        holder.tvHospitalName.setText(item.getHospitalName());
        holder.tvAppointmentName.setText(item.getAppointmentName());
    }

    @Override
    public int getItemCount() {
        // Row count follows the list, so an empty list shows no rows.
        return mItems.size();
    }

    /**
     * Finds the three text views once per row view, so binding never searches the view tree again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvName, tvHospitalName, tvAppointmentName;

        public ViewHolder(View view) {
            super(view);
            tvName = (TextView) view.findViewById(R.id.tvName);
            tvHospitalName = (TextView) view.findViewById(R.id.tvHospitalName);
            tvAppointmentName = (TextView) view.findViewById(R.id.tvAppointmentName);
        }
    }
}
