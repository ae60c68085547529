/*
 * RecyclerView adapter with one text row per note, inflated from list_item_note. setFilter
 * replaces the shown list, for example with a filtered subset, and redraws it.
 * HospitalPatientNotesListAdapter reuses this adapter unchanged.
 */
package com.zalvalor.freestate.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.models.documents.NotesData;

import java.util.List;

/**
 * Lists the patient's notes, one note text per row.
 */
public class MyNotesAdapter extends RecyclerView.Adapter<MyNotesAdapter.ViewHolder> {

    /**
     * The caller's list, held by reference until setFilter replaces it.
     */
    private List<NotesData> mItems;
    private Context mContext;

    public MyNotesAdapter(Context context, List<NotesData> mList) {
        this.mItems = mList;
        this.mContext = context;
    }

    /**
     * newList is used as given, and every row is rebound because no finer change is known.
     */
    public void setFilter(List<NotesData> newList) {
        mItems = newList;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_note, parent, false);
        ViewHolder lstHolder = new ViewHolder(v);
        v.setTag(lstHolder);
        return lstHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Binding reads only getNote of the item at this position.
        holder.tvNote.setText(mItems.get(position).getNote());
    }

    @Override
    public int getItemCount() {
        // Count of the current list, the filtered one after setFilter.
        return mItems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvNote;

        public ViewHolder(View view) {
            super(view);
            tvNote = (TextView) view.findViewById(R.id.tvNote);
        }
    }
}
