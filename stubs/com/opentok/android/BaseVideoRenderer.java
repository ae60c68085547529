package com.opentok.android;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the OpenTok video renderer: the view a stream is shown in (a GLSurfaceView, as
 * the SDK makes when texture views are off) and the style settings given to it.
 */
public class BaseVideoRenderer {
    public static final String STYLE_VIDEO_SCALE = "STYLE_VIDEO_SCALE";
    public static final String STYLE_VIDEO_FILL = "STYLE_VIDEO_FILL";

    private final View view;
    private final Map<String, String> styles = new HashMap<>();

    BaseVideoRenderer(Context context) {
        view = new GLSurfaceView(context);
    }

    /**
     * Stored only: nothing here applies the styles, unlike OpenTok's renderers.
     */
    public void setStyle(String key, String value) {
        styles.put(key, value);
    }

    public View getView() {
        return view;
    }
}
