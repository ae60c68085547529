/*
 * Shows one recorded video call: its date and time in the current patient's timezone, a bulleted
 * list of doctor names and a thumbnail that opens the recording in a media player. A caller builds
 * it from either a call-log entry plus a user name or a JSON recording object, and onCreateView
 * calls the filler for whichever was given. Both fillers first set videoId and then start an
 * asynchronous request that stores the archive URL in videoUrl. The thumbnail click reads videoUrl
 * only when tapped, so a tap before the response arrives passes its initial value.
 */
package com.zalvalor.freestate.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.activities.MediaPlayerActivity;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.models.calllog.CallLogData;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoDetailsFragment extends Fragment {

    MainActivity parent;
    View _view;
    String _userId = "";
    String videoUrl = "";
    String _userName = "";
    /**
     * Shared loader instance; the options below cache images on disk and show the transparent
     * drawable while loading, for an empty URI and on failure.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(true)
            .showImageOnLoading(R.drawable.transp).showImageForEmptyUri(R.drawable.transp)
            .showImageOnFail(R.drawable.transp)
            .build();
    String videoId = "";

    /**
     * Set only by the three-argument constructor; no constructor sets both this and mObject, so at
     * most one filler runs, and the no-argument constructor leaves the view unfilled.
     */
    CallLogData _videoData;
    JSONObject mObject;

    public VideoDetailsFragment() {
    }

    public VideoDetailsFragment(CallLogData videoData,String userId, String userName) {
        this._videoData = videoData;
        this._userId = userId;
        this._userName = userName;
    }

    public VideoDetailsFragment(JSONObject jData) {
        this.mObject = jData;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        _view =  inflater.inflate(R.layout.fragment_video_details, container, false);
        parent = (MainActivity) getActivity();

        // The action control in the shared header layout is not used on this screen.
        _view.findViewById(R.id.action).setVisibility(View.GONE);
        _view.findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back returns to the previous fragment by popping the activity's back stack.
                parent.getSupportFragmentManager().popBackStack();
            }
        });

        if(_videoData != null) {
            setData();
        }

        if(mObject != null)
        {
            setDataByRecording();
        }
        return _view;
    }

    private void setData()
    {
        // videoId must be set before getVideoUrl, because the request path is built from it.
        videoId = _videoData.getId();
        getVideoUrl();
        TextView dateView = _view.findViewById(R.id.date);
        _view.findViewById(R.id.thumbcontainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(parent, MediaPlayerActivity.class);
                // videoUrl is read at tap time, so it holds the archive URL only if the request
                // has already succeeded.
                i.putExtra("url", videoUrl);
                i.putExtra("seek", "0");
                startActivity(i);
            }
        });
        ImageView thumbnail = _view.findViewById(R.id.thumbnail);
        TextView patientname = _view.findViewById(R.id.patientname);
        TextView hcpname = _view.findViewById(R.id.hcpname);
        try {

            ArrayList<String> names = new ArrayList<String>();
            // call start time is given in seconds
            Long addon = Long.parseLong(_videoData.getCallStartAt());

            // TimeZone.getTimeZone falls back to GMT for an ID it does not recognise, so a bad
            // zone still formats rather than failing.
            TimeZone tz = TimeZone.getTimeZone(dataSingleton.getInstance().currentPatient.getTimezone());

            // Seconds become milliseconds, e.g. 90 becomes 90000.
            Date d = new Date(addon*1000);

            SimpleDateFormat dfdate = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            dfdate.setTimeZone(tz);
            String date = dfdate.format(d);


            // The pattern gives text such as "3:05 PM EST", with the zone abbreviation taken from
            // tz.
            SimpleDateFormat dftime = new SimpleDateFormat("h:mm a z", Locale.US);
            dftime.setTimeZone(tz);

            String time = dftime.format(d);

            dateView.setText(date + " " + time);

            // Only one name is listed here: the one passed to the constructor.
            names.add("\u2022 Dr " + _userName);
            patientname.setText(TextUtils.join("\n", names));
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        LinearLayout container = _view.findViewById(R.id.notescontainer);
        // Removes any note views left in the container from an earlier fill.
        if(container.getChildCount() > 0)
        {
            container.removeAllViews();
        }
    }

    private void getVideoUrl()
    {
        RequestParams params = new RequestParams();
        // The indicator is hidden when the request completes, on success or failure.
        parent.showIndicator();
        // For example, videoId "42" requests video-session/videos/42.
        ARHTTPClient.get("video-session/videos/" + videoId, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.w("rsp", response.toString());
                parent.hideIndicator();
                String responseStatus = "";
                try {
                    // If "result" is missing, responseStatus stays "" and the success branch is
                    // skipped.
                    responseStatus = response.getString("result");
                } catch (JSONException e) {

                    e.printStackTrace();
                }
                if (responseStatus.equalsIgnoreCase("success")) {

                    try {

                        JSONObject data = response.getJSONObject("data");
                        // The playable URL is nested at data.video_session.archive; if any key is
                        // missing, videoUrl keeps its old value.
                        videoUrl = data.getJSONObject("video_session").getString("archive");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                parent.hideIndicator();
                Log.w("rsp", String.valueOf(response));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                // Calls the library's base handler first, then clears the indicator as the other
                // callbacks do.
                super.onFailure(statusCode, headers, res, throwable);
                parent.hideIndicator();
                Log.w("rsp", String.valueOf(res));
            }
        });
    }

    private void setDataByRecording()
    {
        try {
            // If "id" is missing, videoId keeps its previous value and the request still goes out
            // with it.
            videoId = mObject.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        getVideoUrl();

        TextView dateView = _view.findViewById(R.id.date);
        _view.findViewById(R.id.thumbcontainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(parent, MediaPlayerActivity.class);
                i.putExtra("url", videoUrl);
                i.putExtra("seek", "0");
                startActivity(i);
            }
        });
        ImageView thumbnail = _view.findViewById(R.id.thumbnail);
        TextView patientname = _view.findViewById(R.id.patientname);
        TextView hcpname = _view.findViewById(R.id.hcpname);
        // Only JSONException is caught in this block; other exceptions, such as a null current
        // patient, propagate to the caller.
        try {
            ArrayList<String> names = new ArrayList<String>();
            // timestamp is given in seconds
            Long addon = mObject.getLong("timestamp");

            TimeZone tz = TimeZone.getTimeZone(dataSingleton.getInstance().currentPatient.getTimezone());

            Date d = new Date(addon*1000);

            SimpleDateFormat dfdate = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            dfdate.setTimeZone(tz);
            String date = dfdate.format(d);


            SimpleDateFormat dftime = new SimpleDateFormat("h:mm a z", Locale.US);
            dftime.setTimeZone(tz);

            String time = dftime.format(d);

            dateView.setText(date + " " + time);

            String thumbnailURL = mObject.getString("thumbnail");
            // Each entry must contain "record", "id" and "user_type"; a missing key throws and
            // stops the loop, so no names are shown.
            JSONArray users = mObject.getJSONArray("users");
            for (int i =0; i < users.length(); i++)
            {
                JSONObject user  = users.getJSONObject(i);
                JSONObject record  = user.getJSONObject("record");
                String user_id = user.getString("id");
                String utype = user.getString("user_type");
                // list everyone except the patient
                if (!utype.equalsIgnoreCase("patient"))
                {
                    // Each non-patient user is listed as a bullet with the "Dr" prefix, whatever
                    // their actual type.
                    names.add("\u2022 Dr " + record.getString("name"));
                }
            }

            // Names are joined one per line, e.g. two doctors give two bulleted lines.
            patientname.setText(TextUtils.join("\n", names));
            // The thumbnail loads asynchronously with the shared options, so a failed download
            // shows the transparent placeholder.
            imageLoader.displayImage(thumbnailURL, thumbnail, options);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
