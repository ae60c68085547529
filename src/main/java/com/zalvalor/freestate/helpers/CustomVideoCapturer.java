/*
 * Feeds camera preview frames to an OpenTok publisher through the Android camera API. startCapture
 * opens the camera at cameraIndex, passes each NV21 preview frame to provideByteArrayFrame and
 * starts the preview on an offscreen texture. stopCapture undoes those steps and releases the
 * camera. The started flag records what the publisher asked for, so onPause and onResume can close
 * and reopen the camera, and cycleCamera reopens at the next index only if capture was running.
 */
package com.zalvalor.freestate.helpers;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.opentok.android.BaseVideoCapturer;
import com.opentok.android.Publisher;

import java.io.IOException;

/**
 * The camera capturer of the video visit: the front camera first, cycled on request, with the
 * torch of the camera in use. Each preview frame is handed to the publisher.
 */
public class CustomVideoCapturer extends BaseVideoCapturer {

    private final CaptureSettings settings = new CaptureSettings();
    private Camera camera;
    private int cameraIndex;
    private boolean started;

    public CustomVideoCapturer(Context context, Publisher.CameraCaptureResolution resolution, Publisher.CameraCaptureFrameRate frameRate) {
        // LOW gives 352x288, MEDIUM 640x480 and any other resolution 1280x720. These are only the
        // reported settings; frames carry the camera's own preview size.
        settings.width = resolution == Publisher.CameraCaptureResolution.LOW ? 352 : resolution == Publisher.CameraCaptureResolution.MEDIUM ? 640 : 1280;
        settings.height = resolution == Publisher.CameraCaptureResolution.LOW ? 288 : resolution == Publisher.CameraCaptureResolution.MEDIUM ? 480 : 720;
        // Parses the constant's name from its fifth character on, so FPS_30 gives 30.
        settings.fps = Integer.parseInt(frameRate.name().substring(4));
        // The index is 1 when the device has two or more cameras, and 0 otherwise. With no camera
        // it is still 0, and startCapture then opens nothing.
        cameraIndex = Math.max(0, Math.min(Camera.CameraInfo.CAMERA_FACING_FRONT, Camera.getNumberOfCameras() - 1));
    }

    @Override
    public void init() {
    }

    @Override
    public synchronized int startCapture() {
        if (camera == null && Camera.getNumberOfCameras() > 0) {
            camera = Camera.open(cameraIndex);
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraIndex, info);
            Camera.Size size = camera.getParameters().getPreviewSize();
            // Size and orientation are read at each opening, so after cycleCamera frames use the
            // new camera's values.
            camera.setPreviewCallback((data, c) -> provideByteArrayFrame(data, ImageFormat.NV21, size.width, size.height,
                    info.orientation, info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT));
            try {
                // The preview needs a target, and this texture is never displayed.
                camera.setPreviewTexture(new SurfaceTexture(0));
            } catch (IOException e) {
                e.printStackTrace();
            }
            camera.startPreview();
        }
        started = true;
        return 0;
    }

    @Override
    public synchronized int stopCapture() {
        if (camera != null) {
            // The callback is cleared before release, so no frame is delivered from a released
            // camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        started = false;
        return 0;
    }

    @Override
    public void destroy() {
        stopCapture();
    }

    @Override
    public boolean isCaptureStarted() {
        return started;
    }

    @Override
    public CaptureSettings getCaptureSettings() {
        return settings;
    }

    @Override
    public void onPause() {
        if (started) {
            stopCapture();
            // stopCapture cleared the flag, so it is set back here; onResume then reopens the
            // camera.
            started = true;
        }
    }

    @Override
    public void onResume() {
        if (started) {
            startCapture();
        }
    }

    public synchronized void cycleCamera() {
        int cameras = Camera.getNumberOfCameras();
        if (cameras < 2) {
            return;
        }
        boolean wasStarted = started;
        stopCapture();
        // Wraps past the last camera, so with two cameras the index goes 1, 0, 1.
        cameraIndex = (cameraIndex + 1) % cameras;
        if (wasStarted) {
            startCapture();
        }
    }

    public synchronized void toggleFlashLight(boolean on) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
    }
}
