/*
 * Lists recordings, each a JSONObject, with a thumbnail, a bulleted list of participant names, and
 * the date and time from its timestamp. Tapping a row opens VideoDetailsFragment for that object
 * on MainActivity's back stack. setFilter swaps in a different list and rebinds every row, and
 * getItemCount follows whichever list is current.
 */
package com.zalvalor.freestate.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.fragments.VideoDetailsFragment;
import com.zalvalor.freestate.utils.GlobalMethods;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyRecordingsAdapter extends RecyclerView.Adapter<MyRecordingsAdapter.ViewHolder> {

    private List<JSONObject> mItems;
    private Context mContext;
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * The same transp drawable is shown while loading, for an empty URI and on failure, so a
     * recycled row does not keep the previous row's thumbnail during a new load.
     */
    DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(true)
            .showImageOnLoading(R.drawable.transp)
            .showImageForEmptyUri(R.drawable.transp)
            .showImageOnFail(R.drawable.transp)
            .build();

    public MyRecordingsAdapter(Context context, List<JSONObject> mList) {
        this.mItems = mList;
        this.mContext = context;
    }

    /**
     * The new list replaces the reference rather than being merged or copied, and
     * notifyDataSetChanged makes every visible row bind again against it.
     */
    public void setFilter(List<JSONObject> newList) {
        mItems = newList;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_my_recording, parent, false);
        ViewHolder lstHolder = new ViewHolder(v);
        v.setTag(lstHolder);
        return lstHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final JSONObject obj = mItems.get(position);
        // The keys timestamp, thumbnail, users and each user's record.name are required. A missing
        // one throws and skips the remaining steps, including the click listener and the date and
        // time text.
        try {
            ArrayList<String> list1 = new ArrayList<String>();
            Long val = obj.getLong("timestamp");
            String strImageFromServer = obj.getString("thumbnail");
            JSONArray jsonArray = obj.getJSONArray("users");
            for (int i = 0; i < jsonArray.length(); i++) {
                // Each name gets a bullet prefix and the names are joined one per line, so two
                // users named A and B give "• A" and "• B" on separate lines.
                list1.add("\u2022 " + jsonArray.getJSONObject(i).getJSONObject("record").getString("name"));
            }
            String joinList = TextUtils.join("\n", list1);
            holder.field2.setText(joinList);
            imageLoader.displayImage(strImageFromServer, holder.thumb, options);

            holder.back.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((MainActivity) mContext).replaceFragmentAddBackstack(new VideoDetailsFragment(obj));
                }

            });
            // The same timestamp is formatted twice, once as a date and once as a time, by passing
            // it to GlobalMethods as a string.
            holder.tvDate.setText(GlobalMethods.getTimeFormatFromTime(String.valueOf(val),
                    GlobalMethods.DATE_FORMAT_MM_DD_YYYY));
            holder.tvTime.setText(GlobalMethods.getTimeFormatFromTime(String.valueOf(val),
                    GlobalMethods.DATE_FORMAT_HH_MM_Z));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumb;
        public TextView tvDate, tvTime;
        public TextView field2;
        public View back;

        public ViewHolder(View view) {
            super(view);
            thumb = (ImageView) view.findViewById(R.id.thumbnail);
            tvDate = (TextView) view.findViewById(R.id.tvDate);
            tvTime = (TextView) view.findViewById(R.id.tvTime);
            field2 = (TextView) view.findViewById(R.id.field2);
            back = view.findViewById(R.id.back);
        }
    }
}
