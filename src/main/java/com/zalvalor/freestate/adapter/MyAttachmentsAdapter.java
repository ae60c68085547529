/*
 * RecyclerView adapter listing uploaded files by name. setFilter swaps in another list, such as a
 * search result, and redraws every row. A tap opens PdfActivity with the row's nested file id as
 * its "file" extra.
 */
package com.zalvalor.freestate.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.PdfActivity;
import com.zalvalor.freestate.models.documents.UploadFileData;

import java.util.List;

/**
 * Lists the patient's uploaded files by name; tapping a row opens the file in PdfActivity.
 */
public class MyAttachmentsAdapter extends RecyclerView.Adapter<MyAttachmentsAdapter.ViewHolder> {

    /**
     * Held by reference and replaced whole by setFilter.
     */
    private List<UploadFileData> mItems;
    private Context mContext;

    public MyAttachmentsAdapter(Context context, List<UploadFileData> mList) {
        this.mItems = mList;
        this.mContext = context;
    }

    /**
     * newList becomes the shown list itself, with no copy; notifyDataSetChanged rebinds every row
     * because no finer change is known.
     */
    public void setFilter(List<UploadFileData> newList) {
        mItems = newList;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_my_attachment, parent, false);
        ViewHolder lstHolder = new ViewHolder(v);
        v.setTag(lstHolder);
        return lstHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final UploadFileData item = mItems.get(position);
        // The name comes from the file object nested in the upload record.
        holder.tvFileName.setText(item.getFile().getName());

        // A new listener is set on each bind and captures this row's item, so a recycled view
        // opens the file now bound to it.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // PdfActivity asks the server for the download url of this file id.
                Intent intent = new Intent(mContext, PdfActivity.class);
                intent.putExtra("file", item.getFile().getId());
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Row count follows the current list, the filtered one after setFilter.
        return mItems.size();
    }

    /**
     * Finds the name view once per row view for later binds.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvFileName;

        public ViewHolder(View view) {
            super(view);
            tvFileName = (TextView) view.findViewById(R.id.tvFileName);
        }
    }
}
