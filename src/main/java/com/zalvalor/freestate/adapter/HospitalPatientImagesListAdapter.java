package com.zalvalor.freestate.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.PdfActivity;
import com.zalvalor.freestate.interfaces.ClickEventAddRemoveValue;
import com.zalvalor.freestate.models.documents.UploadFileData;

import java.util.List;

/**
 * Lists a hospital patient's documents (images, lab and pathology reports) by file name; tapping a
 * row opens the file in PdfActivity, and the delete icon hands the row to the screen as "REMOVE".
 */
public class HospitalPatientImagesListAdapter extends RecyclerView.Adapter<HospitalPatientImagesListAdapter.ViewHolder> {

    private List<UploadFileData> mItems;
    private Context mContext;
    /**
     * Must be non-null: the delete tap calls it.
     */
    private ClickEventAddRemoveValue eventAddRemoveValue;

    public HospitalPatientImagesListAdapter(Context context, List<UploadFileData> mList, ClickEventAddRemoveValue eventAddRemoveValue) {
        this.mItems = mList;
        this.mContext = context;
        this.eventAddRemoveValue = eventAddRemoveValue;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_hospital_patient_document, parent, false);
        ViewHolder lstHolder = new ViewHolder(v);
        v.setTag(lstHolder);
        return lstHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final UploadFileData item = mItems.get(position);
        // getFile() must be non-null for every row.
        holder.tvFileName.setText(item.getFile().getName());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // PdfActivity asks the server for the download url of this file id.
                Intent intent = new Intent(mContext, PdfActivity.class);
                // The id goes to PdfActivity as text; an id starting with "http" would be loaded
                // as a url.
                intent.putExtra("file", item.getFileId());
                mContext.startActivity(intent);
            }
        });

        // The screen asks for a confirmation before it deletes the record.
        holder.ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is the one at bind time. The item is passed too, so the screen does not
                // have to look it up by index.
                eventAddRemoveValue.onClickPosValue("REMOVE", position, item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvFileName;
        public ImageView ivDelete;

        public ViewHolder(View view) {
            super(view);
            tvFileName = (TextView) view.findViewById(R.id.tvFileName);
            ivDelete = (ImageView) view.findViewById(R.id.ivDelete);
        }
    }
}
