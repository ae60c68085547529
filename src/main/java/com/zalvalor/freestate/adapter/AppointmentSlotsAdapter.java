/*
 * Shows available appointment slots as time labels and records the user's pick in the static
 * fields GlobalMethods.SELECTED_APPOINTMENT_SLOT and SELECTED_APPOINTMENT_SLOT_END, which this
 * adapter both reads and writes. A tap stores the slot start, tells the
 * ClickEventValueAppointmentSlot callback, and then stores the slot end. The adapter never calls
 * notify itself, so the highlight moves only when rows are bound again.
 */
package com.zalvalor.freestate.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.interfaces.ClickEventValueAppointmentSlot;
import com.zalvalor.freestate.models.appointment.SlotsData;
import com.zalvalor.freestate.utils.GlobalMethods;

import java.util.List;

public class AppointmentSlotsAdapter extends RecyclerView.Adapter<AppointmentSlotsAdapter.ViewHolder> {

    private List<SlotsData> mItems;
    private Context mContext;
    private ClickEventValueAppointmentSlot mAppointmentSlot;

    public AppointmentSlotsAdapter(Context context, List<SlotsData> mList, ClickEventValueAppointmentSlot appointmentSlot) {
        this.mItems = mList;
        this.mContext = context;
        this.mAppointmentSlot = appointmentSlot;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_appointment_slot_list_item, parent, false);
        ViewHolder lstHolder = new ViewHolder(v);
        v.setTag(lstHolder);
        return lstHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final SlotsData item = mItems.get(position);

        holder.tvName.setText(GlobalMethods.getTimeFormatFromSlotTime(item.getStart(), GlobalMethods.DATE_FORMAT_HH_MM_Z));

        // The highlighted row is the one whose start string equals the stored selection, ignoring
        // case. The stored value must be non-null, or this call throws.
        if (GlobalMethods.SELECTED_APPOINTMENT_SLOT.equalsIgnoreCase(item.getStart())) {
            holder.tvName.setBackgroundResource(R.drawable.selected_slot_time);
            holder.tvName.setTextColor(mContext.getResources().getColor(R.color.white));
        } else {
            holder.tvName.setBackgroundResource(R.drawable.bg_edittext_v3);
            holder.tvName.setTextColor(mContext.getResources().getColor(R.color.black));
        }

        holder.lytMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The start is stored before the callback, so the callback can read it. The end is
                // stored after, so during the callback SELECTED_APPOINTMENT_SLOT_END still holds
                // the previous slot's end.
                GlobalMethods.SELECTED_APPOINTMENT_SLOT = item.getStart();
                mAppointmentSlot.onClickPosValue(position, item);
                GlobalMethods.SELECTED_APPOINTMENT_SLOT_END = item.getEnd();
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvName;
        private View lytMain;

        public ViewHolder(View view) {
            super(view);
            tvName = (TextView) view.findViewById(R.id.tvName);
            lytMain = view.findViewById(R.id.lytMain);
        }
    }
}
