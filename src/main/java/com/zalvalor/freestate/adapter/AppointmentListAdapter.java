/*
 * Binds each appointment, held as a raw JSONObject, to a row showing the date and time in the
 * current patient's timezone, the provider's name, specialties and avatar, the topic, and an
 * attachment count. After the fields are filled, every action control is reset to one baseline and
 * then adjusted by the appointment status and the type and owner flag of each entry in its members
 * array. Taps on cancel, edit, decline, accept, pay and the attachment count pass the row's
 * JSONObject to the ClickEventValueAppointmentList given to the constructor.
 */
package com.zalvalor.freestate.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.interfaces.ClickEventValueAppointmentList;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.zalvalor.freestate.utils.GlobalMethods;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentListAdapter extends RecyclerView.Adapter<AppointmentListAdapter.ViewHolder> {

    /**
     * The caller's list is stored as given rather than copied, and its size is the row count.
     */
    private List<JSONObject> mItems;
    private Context mContext;
    private ClickEventValueAppointmentList eventValueAppointmentList;
    /**
     * One ImageLoader and one disk-caching options object serve every avatar request from this
     * adapter.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(true).build();

    public AppointmentListAdapter(Context context, List<JSONObject> mList, ClickEventValueAppointmentList eventValueAppointmentList) {
        this.mItems = mList;
        this.mContext = context;
        this.eventValueAppointmentList = eventValueAppointmentList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_appointments_item, parent, false);
        ViewHolder lstHolder = new ViewHolder(v);
        // Storing the holder as the view's tag lets code that holds only the row view get back to
        // its holder.
        v.setTag(lstHolder);
        return lstHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        final JSONObject obj = mItems.get(position);
        // A missing key or a wrong type throws JSONException, which ends this block at that point;
        // the control reset, the listeners and the members loop below still run.
        try {
            // date_time is in seconds since the epoch, so it is multiplied by 1000 below to build
            // the millisecond Date.
            Long val = obj.getLong("date_time");
            long nowTimeStamp = System.currentTimeMillis() / 1000;
            double diff = (nowTimeStamp - val);
            TimeZone tz = TimeZone.getDefault();

            // Dates and times show in the patient's timezone rather than the device's;
            // java.util.TimeZone falls back to GMT for an ID it does not recognise.
            tz = TimeZone.getTimeZone(dataSingleton.getInstance().currentPatient.getTimezone());

            Date date = new Date(val * 1000L);
            SimpleDateFormat jdf = new SimpleDateFormat(GlobalMethods.DATE_FORMAT_MMM_DD_YYYY, Locale.US);
            jdf.setTimeZone(tz);
            String dateStr = jdf.format(date);
            // The pattern "h:mma" with Locale.US gives a 12-hour time with no space before the
            // marker, for example 9:05AM.
            SimpleDateFormat timeFormat = new SimpleDateFormat("h:mma", Locale.US);
            timeFormat.setTimeZone(tz);
            String TimeStr = timeFormat.format(date);

            String type = obj.getString("type");

            holder.tvDate.setText(dateStr);
            holder.tvTime.setText(TimeStr);
            holder.tvAppointmentType.setText(GlobalMethods.capitalizeFirstLetter(type));
            holder.tvHcpName.setText(obj.getJSONObject("hcp").getString("name"));

            // Each specialty is an object whose name is taken, and empty names are dropped, so
            // [{"name":"Cardiology"},{"name":""},{"name":"Neurology"}] is shown as "Cardiology,
            // Neurology".
            JSONArray jsonArray = obj.getJSONObject("hcp").getJSONArray("specialties");
            ArrayList<String> sppecialitesList = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                String value = jsonArray.getString(i);
                String spec = jsonArray.getJSONObject(i).getString("name");
                if (!spec.isEmpty())
                    sppecialitesList.add(spec);
            }

            String specialityList = TextUtils.join(", ", sppecialitesList);

            holder.tvSpeciality.setText(specialityList);
            holder.tvReason.setText(obj.getString("topic"));

            // The avatar loads only when present; with no avatar, the image is cleared.
            if (obj.has("avatar_url") && !TextUtils.isEmpty(obj.getString("avatar_url"))) {
                loadImageUser(holder.imgHCPImage, obj.getString("avatar_url"));
            } else {
                // Cancelling the pending load keeps an avatar requested for an earlier row from
                // landing in this recycled view after it has been cleared.
                imageLoader.cancelDisplayTask(holder.imgHCPImage);
                holder.imgHCPImage.setImageDrawable(null);
            }
            // Attachments are counted from two comma-separated ID strings; org.json's getString
            // returns the text "null" for a JSON null, which is why that literal is excluded. For
            // file_id "12,15" and recording_id "7" the count is 2 + 1 = 3 and the label reads "3
            // attachment".
            int attachCount = 0;
            if (!TextUtils.isEmpty(obj.getString("file_id")) && obj.getString("file_id") != null && !obj.getString("file_id").equalsIgnoreCase("null")) {
                String[] splitFileIDArray = null;
                splitFileIDArray = obj.getString("file_id").split(",");
                attachCount += (splitFileIDArray != null) ? splitFileIDArray.length : 0;
            }
            if (!TextUtils.isEmpty(obj.getString("recording_id")) && !obj.getString("recording_id").equalsIgnoreCase("null") && obj.getString("recording_id") != null) {
                String[] splitRecordingIDArray = null;
                splitRecordingIDArray = obj.getString("recording_id").split(",");
                attachCount += (splitRecordingIDArray != null) ? splitRecordingIDArray.length : 0;
            }
            // The count view is shown only when there are attachments and hidden otherwise.
            if (attachCount > 0) {
                holder.tvAttachmentCount.setText(attachCount + " attachment");
                holder.tvAttachmentCount.setVisibility(View.VISIBLE);
            } else {
                holder.tvAttachmentCount.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Rows are recycled, so each bind resets every control to one baseline: a transparent
        // background (alpha 00), cancel and edit shown, and action, decline, accept, pay and fee
        // hidden. The members loop below only changes this baseline.
        holder.back.setBackgroundColor(Color.parseColor("#00ffffff"));
        holder.cancel.setVisibility(View.VISIBLE);
        holder.edit.setVisibility(View.VISIBLE);
        holder.action.setVisibility(View.GONE);
        holder.tvDecline.setVisibility(View.GONE);
        holder.lytAccept.setVisibility(View.GONE);
        holder.lytPayNow.setVisibility(View.GONE);
        holder.tvFeesAmt.setVisibility(View.GONE);

        // Listeners are set again on every bind so they capture this row's obj rather than an
        // object from an earlier binding of the holder.
        holder.cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                eventValueAppointmentList.onCancelAppointment(obj);
            }

        });
        holder.edit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                eventValueAppointmentList.onEditAppointment(obj);
            }

        });
        holder.tvDecline.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                eventValueAppointmentList.onDeclineAppointment(obj);
            }

        });
        holder.lytAccept.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                eventValueAppointmentList.onAcceptAppointment(obj);
            }

        });
        holder.lytPayNow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                eventValueAppointmentList.onPaymentAppointment(obj);
            }

        });
        holder.tvAttachmentCount.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                eventValueAppointmentList.onAttachmentAppointment(obj);
            }

        });
        // A missing members, status, type or is_owner key ends the loop early, keeping whatever
        // visibilities were set up to that member.
        try {
            // Members are checked in order and each matching branch overwrites visibilities, so
            // when several members match, the last match decides decline, accept and pay. Every
            // branch compares type and is_owner case-insensitively, with is_owner compared as the
            // string "1" or "0".
            JSONArray jsonArray = obj.getJSONArray("members");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject memObj = jsonArray.getJSONObject(i);
                // A pending appointment owned by the provider shows decline and accept and hides
                // cancel. For a specialist ("1") the fee line shows the string resource text
                // followed directly by specialist_amount. No later branch shows cancel again.
                if (obj.getString("status").equalsIgnoreCase("pending") && memObj.getString("type").equalsIgnoreCase("hcp")
                        && memObj.getString("is_owner").equalsIgnoreCase("1")) {
                    holder.tvDecline.setVisibility(View.VISIBLE);
                    holder.lytAccept.setVisibility(View.VISIBLE);
                    holder.cancel.setVisibility(View.GONE);
                    holder.lytPayNow.setVisibility(View.GONE);
                    if (obj.getJSONObject("hcp").getString("specialist").equalsIgnoreCase("1")) {
                        holder.tvFeesAmt.setVisibility(View.VISIBLE);
                        holder.tvFeesAmt.setText(mContext.getString(R.string.appointment_fees_info) + obj.getJSONObject("hcp").getString("specialist_amount"));
                    }
                } else if (obj.getString("status").equalsIgnoreCase("scheduled") && memObj.getString("type").equalsIgnoreCase("hcp")
                        && memObj.getString("is_owner").equalsIgnoreCase("1")) {
                    // Scheduled and owned by the provider: decline, accept and pay are hidden,
                    // while cancel keeps whatever the baseline or an earlier member set.
                    holder.tvDecline.setVisibility(View.GONE);
                    holder.lytAccept.setVisibility(View.GONE);
                    holder.lytPayNow.setVisibility(View.GONE);
                } else if (obj.getString("status").equalsIgnoreCase("pending") && memObj.getString("type").equalsIgnoreCase("patient")
                        && memObj.getString("is_owner").equalsIgnoreCase("1")) {
                    // Pending and owned by the patient: of the three controls, only pay is shown.
                    holder.tvDecline.setVisibility(View.GONE);
                    holder.lytAccept.setVisibility(View.GONE);
                    holder.lytPayNow.setVisibility(View.VISIBLE);
                } else if (memObj.getString("type").equalsIgnoreCase("hcp")
                        && memObj.getString("is_owner").equalsIgnoreCase("0")) {
                    // A provider who is not the owner hides decline, accept and pay whatever the
                    // status is.
                    holder.tvDecline.setVisibility(View.GONE);
                    holder.lytAccept.setVisibility(View.GONE);
                    holder.lytPayNow.setVisibility(View.GONE);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Each child view is looked up once per inflated row. The casts require the views with these
     * IDs in list_appointments_item to be TextViews, or an ImageView for imgHCPImage.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private View back;
        private TextView tvHcpName, tvDate, tvTime, tvAppointmentType, tvSpeciality, cancel, edit, action, tvAttachmentCount, tvDecline, tvFeesAmt, tvReason;
        private View tvCancelLine, lytAccept, lytPayNow;
        private ImageView imgHCPImage;

        public ViewHolder(View view) {
            super(view);
            back = view.findViewById(R.id.back);
            tvHcpName = (TextView) view.findViewById(R.id.tvHcpName);
            tvDate = (TextView) view.findViewById(R.id.tvDate);
            tvTime = (TextView) view.findViewById(R.id.tvTime);
            tvAppointmentType = (TextView) view.findViewById(R.id.tvAppointmentType);
            tvSpeciality = (TextView) view.findViewById(R.id.tvSpeciality);
            cancel = (TextView) view.findViewById(R.id.cancel);
            edit = (TextView) view.findViewById(R.id.edit);
            action = (TextView) view.findViewById(R.id.action);
            imgHCPImage = (ImageView) view.findViewById(R.id.imgHCPImage);
            tvAttachmentCount = (TextView) view.findViewById(R.id.tvAttachmentCount);
            tvDecline = (TextView) view.findViewById(R.id.tvDecline);
            lytAccept = view.findViewById(R.id.lytAccept);
            tvFeesAmt = (TextView) view.findViewById(R.id.tvFeesAmt);
            tvReason = (TextView) view.findViewById(R.id.tvReason);
            tvCancelLine = view.findViewById(R.id.tvCancelLine);
            lytPayNow = view.findViewById(R.id.lytPayNow);

        }
    }

    /**
     * Starts an asynchronous load of url into img using the shared disk-caching options. All four
     * listener callbacks are empty, so start, failure, completion and cancellation get no handling
     * here beyond the loader's own.
     */
    public void loadImageUser(ImageView img, String url) {
        imageLoader.displayImage(url, img, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });
    }
}
