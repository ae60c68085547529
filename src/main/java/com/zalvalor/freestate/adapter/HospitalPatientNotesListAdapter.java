package com.zalvalor.freestate.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.interfaces.ClickEventAddRemoveValue;
import com.zalvalor.freestate.models.documents.NotesData;

import java.util.List;

/**
 * Lists a hospital patient's notes, one note text per row.
 */
public class HospitalPatientNotesListAdapter extends RecyclerView.Adapter<HospitalPatientNotesListAdapter.ViewHolder> {

    private List<NotesData> mItems;
    private Context mContext;

    /**
     * The rows have no actions, so eventAddRemoveValue is not used; the notes screen passes null.
     */
    public HospitalPatientNotesListAdapter(Context context, List<NotesData> mList, ClickEventAddRemoveValue eventAddRemoveValue) {
        this.mItems = mList;
        this.mContext = context;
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
        holder.tvNote.setText(mItems.get(position).getNote());
    }

    @Override
    public int getItemCount() {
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
