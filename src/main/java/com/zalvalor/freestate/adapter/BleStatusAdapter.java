/*
 * Shows a list of BleStatus entries, one status string per row, read by position from the list
 * given to the constructor.
 */
package com.zalvalor.freestate.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.models.BleStatus;

import java.util.ArrayList;

public class BleStatusAdapter extends RecyclerView.Adapter<BleStatusAdapter.ViewHolder> {

    private Context context;

    ArrayList<BleStatus> bleStatuses;

    public BleStatusAdapter(Context context, ArrayList<BleStatus> bleStatuses) {
        this.context = context;
        this.bleStatuses = bleStatuses;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new ViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_ble_status, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        holder.tvStatus.setText(bleStatuses.get(position).getStatus());
    }

    @Override
    public int getItemCount() {
        return bleStatuses.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView  tvStatus;

        public ViewHolder(View view) {
            super(view);

            // The root of the inflated item_ble_status view is itself the TextView, so the holder
            // keeps the view directly. Any other root type makes this cast throw
            // ClassCastException.
            tvStatus = (TextView) view;
        }
    }
}
