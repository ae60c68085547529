/*
 * Drives one recording through a toggle button. A press with no recorder starts capture into a
 * fresh cache file and asks the server for a recording id; the next press stops it, and a further
 * press starts a new take. Saving stops any running capture, then uploads the last file under that
 * id. On success it keeps the id from the answer and closes the screen; otherwise it shows a retry
 * dialog. The recorder, the file and the id are the state these steps share.
 */
package com.zalvalor.freestate.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.models.VideoSessionData;
import com.zalvalor.freestate.utils.GlobalMethods;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

import cz.msebera.android.httpclient.Header;

/**
 * Records an audio or a video message (isScreenForAudio) for an appointment being booked; the
 * saved recording's id joins GlobalMethods.PATIENT_MEDICAL_RECORDING.
 */
public class AudioVideoMessageActivity extends BaseActivity {

    /**
     * Static, so the value set before this screen opens is shared by every instance and read at
     * each step, not only in onCreate.
     */
    public static boolean isScreenForAudio = true;

    /**
     * Non-null only while a recording runs; the record button, onDestroy and saveRecording test it
     * to decide whether to stop first.
     */
    private MediaRecorder recorder;
    private File output;
    /**
     * Stays empty until the server answers startMessage; saveRecording refuses to upload while it
     * is empty.
     */
    private String recordingId = "";
    private Button btnRecord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_video_message);
        ((TextView) findViewById(R.id.tvTitle)).setText(isScreenForAudio ? "Audio message" : "Video message");
        findViewById(R.id.head_back).setOnClickListener(v -> finish());
        btnRecord = findViewById(R.id.btnRecord);
        btnRecord.setOnClickListener(v -> {
            if (recorder == null) {
                startRecording();
            } else {
                stopRecording();
            }
        });
        findViewById(R.id.btnSave).setOnClickListener(v -> saveRecording());
    }

    @Override
    protected void onDestroy() {
        // A recording left running is stopped and released so the microphone and camera are freed
        // when the screen goes.
        if (recorder != null) {
            stopRecording();
        }
        super.onDestroy();
    }

    private void startRecording() {
        // Video needs the camera as well as the microphone; if any one is missing, all of them are
        // requested and this call returns without recording.
        String[] permissions = isScreenForAudio ? new String[]{Manifest.permission.RECORD_AUDIO}
                : new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, permissions, 1);
                return;
            }
        }
        try {
            // Each take gets a new file named by the current time, so an earlier take is not
            // overwritten; the extension follows the mode.
            output = new File(getCacheDir(), "message" + System.currentTimeMillis() + (isScreenForAudio ? ".m4a" : ".mp4"));
            output.createNewFile();
            recorder = new MediaRecorder();
            // MediaRecorder needs its sources before the output format, then encoders and output
            // file, then prepare before start; this order keeps to that rule.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            if (!isScreenForAudio) {
                recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            }
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            if (!isScreenForAudio) {
                recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            }
            recorder.setOutputFile(output.getPath());
            recorder.prepare();
            recorder.start();
            btnRecord.setText("Stop");
            // The server is asked for a recording id only once capture has actually started.
            startMessage();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // Any failure to create, prepare or start leaves recorder null, so the next press
            // tries to start again.
            recorder = null;
            simpleDialog(getString(R.string.plz_try_again));
        }
    }

    private void stopRecording() {
        try {
            // stop throws when no valid data was captured, for instance right after start; it is
            // only logged so release and the reset below still run.
            recorder.stop();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        recorder.release();
        recorder = null;
        btnRecord.setText("Record again");
    }

    /*
     * Tells the server a message is being recorded; its answer names the recording */
    private void startMessage() {
        RequestParams params = new RequestParams();
        params.put("type", isScreenForAudio ? "audio" : "video");
        ARHTTPClient.post(ARHTTPClient.API_VIDEO_MESSAGE_START, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // The id arrives asynchronously; a failed request leaves it empty, so saving
                    // is then refused.
                    recordingId = response.getJSONObject("data").getString("id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        });
    }

    private void saveRecording() {
        // Saving mid-recording ends the capture first, so the file is complete before upload.
        if (recorder != null) {
            stopRecording();
        }
        // The id may still be missing if the start request has not answered yet or failed.
        if (output == null || recordingId.isEmpty()) {
            simpleDialog("Please record a message first.");
            return;
        }
        RequestParams params = new RequestParams();
        params.put("id", recordingId);
        try {
            // put with a File throws when the file cannot be found; that is only logged and the
            // request goes out without it.
            params.put("file", output);
        } catch (IOException e) {
            e.printStackTrace();
        }
        showIndicator();
        ARHTTPClient.post(ARHTTPClient.API_VIDEO_MESSAGE, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                hideIndicator();
                try {
                    // Only a result of success, in any letter case, counts; any other answer, or a
                    // malformed one, falls through to the retry dialog below.
                    if (response.getString("result").equalsIgnoreCase("success")) {
                        VideoSessionData recording = new VideoSessionData();
                        // The id kept is the one in the upload's answer, not recordingId.
                        recording.setId(response.getJSONObject("data").getString("id"));
                        GlobalMethods.PATIENT_MEDICAL_RECORDING.add(recording);
                        finish();
                        // Returning here skips the error dialog after finishing.
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                simpleDialog(getString(R.string.plz_try_again));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                hideIndicator();
                simpleDialog(getString(R.string.plz_try_again));
            }
        });
    }
}
