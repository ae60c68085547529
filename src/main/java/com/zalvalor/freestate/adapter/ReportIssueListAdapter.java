/*
 * Binds a list of reported issues into RecyclerView rows built from layout_report_issue_item.
 * onCreateViewHolder inflates a row and looks up its TextViews once in ViewHolder.
 * onBindViewHolder then fills them from the ReportIssueData at that position, rendering the
 * summary and description as HTML with a coloured label above each. Tapping the row's
 * device-version view opens the issue's first attachment in PdfActivity, or shows a toast when it
 * has none.
 */
package com.zalvalor.freestate.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.PdfActivity;
import com.zalvalor.freestate.models.reportissue.ReportIssueData;
import com.zalvalor.freestate.utils.GlobalMethods;

import java.util.List;

public class ReportIssueListAdapter extends RecyclerView.Adapter<ReportIssueListAdapter.ViewHolder> {

    /**
     * Kept by reference, not copied; getItemCount and onBindViewHolder read it directly, so the
     * adapter must be notified after the caller changes the list.
     */
    private List<ReportIssueData> mItems;
    /**
     * Used only by the click listener, to start PdfActivity and to show the no-attachment toast.
     */
    private Context mContext;

    public ReportIssueListAdapter(Context context, List<ReportIssueData> mList) {
        this.mItems = mList;
        this.mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_report_issue_item, parent, false);
        ViewHolder holder = new ViewHolder(convertView);
        // The holder is also stored as the row view's tag, so code that has only the view can
        // reach its holder.
        convertView.setTag(holder);

        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final ReportIssueData item = mItems.get(position);

        holder.tvSummery.setVisibility(View.VISIBLE);
        holder.tvComment.setVisibility(View.VISIBLE);

        // Html.fromHtml turns the two <BR> tags into the blank line under the label and the font
        // tag into a colour span.
        String strSummery = " <font color='#1D1D1D'>Title</font><BR><BR>" + item.getSummary();
        setHTMLText(holder.tvSummery, strSummery);

        holder.tvDate.setText(GlobalMethods.getTimeFormatFromTime(item.getCreatedAt(), GlobalMethods.DATE_FORMAT_MM_DD_YYYY));
        holder.tvTime.setText(GlobalMethods.getTimeFormatFromTime(item.getCreatedAt(), GlobalMethods.DATE_FORMAT_HH_MM_Z));

        holder.tvAppVersion.setText("V " + item.getAppVersion());

        holder.tvStatus.setText(item.getStatus() != null ? item.getStatus() : "");

        String strComment = " <font color='#a4a4a4'>Description of the issue</font><BR><BR>" + item.getDescription();
        setHTMLText(holder.tvComment, strComment);

        holder.tvDeviceVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String attachmentUrl = null;

                // Attachments arrive as one comma-separated string and only the first entry is
                // opened: "a.pdf,b.pdf" gives "a.pdf", and a value with no comma is used whole. A
                // null or empty value shows the toast instead.
                if (!TextUtils.isEmpty(item.getAttachments())) {

                    if (item.getAttachments().contains(",")) {
                        attachmentUrl = item.getAttachments().split(",")[0];
                    } else {
                        attachmentUrl = item.getAttachments();
                    }

                    Intent intent = new Intent(mContext, PdfActivity.class);
                    // The attachment URL is passed under the extra key "file".
                    intent.putExtra("file", attachmentUrl);
                    mContext.startActivity(intent);
                } else {
                    Toast.makeText(mContext, "No Attachment.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void setHTMLText(TextView tvTextView, String strValue) {
        // In compact mode block elements are separated by single newlines, so the explicit
        // <BR><BR> is what puts a blank line under each label.
        tvTextView.setText(Html.fromHtml(strValue, Html.FROM_HTML_MODE_COMPACT));
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Caches the row's TextViews so each bind reuses them instead of searching the view tree
     * again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvSummery, tvDate, tvTime, tvAppVersion, tvDeviceVersion, tvStatus, tvComment;

        public ViewHolder(View itemView) {
            super(itemView);

            tvSummery = itemView.findViewById(R.id.tvSummery);
            tvDate = itemView.findViewById(R.id.tvDate);
            tvAppVersion = itemView.findViewById(R.id.tvAppVersion);
            tvDeviceVersion = itemView.findViewById(R.id.tvDeviceVersion);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            tvComment = itemView.findViewById(R.id.tvComment);
            tvTime = itemView.findViewById(R.id.tvTime);
        }
    }
}
