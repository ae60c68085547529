/*
 * Lists past calls with the provider's name, the start date, the start time followed by a duration
 * text, and the charge. Tapping the recording label opens a VideoDetailsFragment for that call on
 * the hosting MainActivity's back stack.
 */
package com.zalvalor.freestate.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.fragments.VideoDetailsFragment;
import com.zalvalor.freestate.models.calllog.CallLogData;
import com.zalvalor.freestate.utils.GlobalMethods;

import java.util.List;

public class CallLogListAdapter extends RecyclerView.Adapter<CallLogListAdapter.ViewHolder> {

    private List<CallLogData> mItems;
    private Context mContext;

    public CallLogListAdapter(Context context, List<CallLogData> mList) {
        this.mItems = mList;
        this.mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_call_log, parent, false);
        ViewHolder lstHolder = new ViewHolder(v);
        v.setTag(lstHolder);
        return lstHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final CallLogData item = mItems.get(position);
        holder.tvName.setText(item.getHcpName());
        holder.tvDate.setText(GlobalMethods.getTimeFormatFromTime(item.getCallStartAt(), GlobalMethods.DATE_FORMAT_MM_DD_YYYY_AA));
        String time = GlobalMethods.getTimeFormatFromTime(item.getCallStartAt(), GlobalMethods.DATE_FORMAT_HH_MM_Z);
        String totalTime = "";
        // Hours, when present, replace minutes and seconds entirely. A call of 1 h 20 m 5 s shows
        // "1 hour ", one of 0 h 5 m 0 s shows "5 mins ", and a zero duration leaves the text
        // empty, so the row ends in " - ".
        if (item.getCallDuration().getHours() > 0) {
            totalTime += item.getCallDuration().getHours() + " hour ";
        } else {
            totalTime += item.getCallDuration().getMinutes() > 0 ? item.getCallDuration().getMinutes() + " mins " : "";
            totalTime += item.getCallDuration().getSeconds() > 0 ? item.getCallDuration().getSeconds() + " secs" : "";
        }
        holder.tvTime.setText(time + " - " + totalTime);
        // The charge is shown as returned, after a literal "$", with no formatting or rounding
        // here.
        holder.tvAmount.setText("Charges : $" + item.getCallDuration().getCallCharge());

        // The context given to the constructor must be a MainActivity, or the cast inside this
        // listener throws ClassCastException on tap.
        holder.tvCallRecording.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) mContext).replaceFragmentAddBackstack(new VideoDetailsFragment(item, item.getId(), item.getHcpName()));
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvName, tvDate, tvTime, tvAmount, tvCallRecording;

        public ViewHolder(View view) {
            super(view);
            tvName = (TextView) view.findViewById(R.id.tvName);
            tvDate = (TextView) view.findViewById(R.id.tvDate);
            tvTime = (TextView) view.findViewById(R.id.tvTime);
            tvAmount = (TextView) view.findViewById(R.id.tvAmount);
            tvCallRecording = (TextView) view.findViewById(R.id.tvCallRecording);
        }
    }
}
