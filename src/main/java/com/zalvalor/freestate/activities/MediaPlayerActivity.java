/*
 * Plays the video at the "url" extra in a VideoView with standard controls, starting at the offset
 * in whole seconds given by the "seek" extra.
 */
package com.zalvalor.freestate.activities;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.zalvalor.freestate.R;

/**
 * Plays a recording (extra "url") from the second given in extra "seek".
 */
public class MediaPlayerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player);
        findViewById(R.id.head_back).setOnClickListener(v -> finish());

        VideoView videoView = findViewById(R.id.videoView);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("url")));
        String seek = getIntent().getStringExtra("seek");
        // seek is in seconds and seekTo takes milliseconds, so "90" becomes 90000; a missing or
        // empty extra starts at 0.
        videoView.seekTo(seek == null || seek.isEmpty() ? 0 : Integer.parseInt(seek) * 1000);
        videoView.start();
    }
}
