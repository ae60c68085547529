// Stand-in for the PickImage library's picker dialog: a DialogFragment with a "Camera" and a
// "Gallery" button. Each starts the platform intent; the image that comes back is decoded, scaled
// down to the setup's max size and handed as a PickResult to the hosting activity if it is an
// IPickResult. Cancelling the dialog or the intent calls the IPickCancel.
package com.vansuita.pickimage.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.vansuita.pickimage.bean.PickResult;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.enums.EPickType;
import com.vansuita.pickimage.listeners.IPickCancel;
import com.vansuita.pickimage.listeners.IPickResult;

import java.io.InputStream;

public class PickImageDialog extends DialogFragment {
    private static final String SETUP = "setup";

    private IPickCancel onPickCancel;

    private final ActivityResultLauncher<Intent> camera = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), r -> onPicked(EPickType.CAMERA, r));
    private final ActivityResultLauncher<Intent> gallery = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), r -> onPicked(EPickType.GALLERY, r));

    public static PickImageDialog build(PickSetup setup) {
        PickImageDialog dialog = new PickImageDialog();
        Bundle args = new Bundle();
        args.putSerializable(SETUP, setup);
        dialog.setArguments(args);
        return dialog;
    }

    public PickImageDialog setOnPickCancel(IPickCancel onPickCancel) {
        this.onPickCancel = onPickCancel;
        return this;
    }

    public PickImageDialog show(FragmentActivity activity) {
        show(activity.getSupportFragmentManager(), PickImageDialog.class.getSimpleName());
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        Button cameraButton = new Button(requireContext());
        cameraButton.setText("Camera");
        cameraButton.setOnClickListener(v -> camera.launch(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)));
        layout.addView(cameraButton);
        Button galleryButton = new Button(requireContext());
        galleryButton.setText("Gallery");
        galleryButton.setOnClickListener(v -> gallery.launch(
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")));
        layout.addView(galleryButton);
        return layout;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (onPickCancel != null) onPickCancel.onCancelClick();
    }

    private void onPicked(EPickType type, ActivityResult activityResult) {
        Intent data = activityResult.getData();
        if (activityResult.getResultCode() != Activity.RESULT_OK) {
            Dialog dialog = getDialog();
            if (dialog != null) dialog.cancel();
            return;
        }
        PickResult result = new PickResult();
        result.setPickType(type);
        try {
            Bitmap bitmap;
            if (type == EPickType.CAMERA) {
                // No output file is given to the capture intent, so the camera result is only the
                // small thumbnail the platform puts in the data extra. The library saves the full
                // photo to a file.
                bitmap = data == null || data.getExtras() == null ? null : (Bitmap) data.getExtras().get("data");
            } else {
                Uri uri = data == null ? null : data.getData();
                if (uri == null) throw new IllegalStateException("No image was picked");
                if ("file".equals(uri.getScheme())) result.setPath(uri.getPath());
                try (InputStream in = requireContext().getContentResolver().openInputStream(uri)) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            }
            if (bitmap == null) throw new IllegalStateException("The image could not be read");
            result.setBitmap(scale(bitmap));
        } catch (Exception e) {
            result.setError(e);
        }
        // Only a hosting activity that implements IPickResult hears the result. This stub has no
        // setOnPickResult listener, which the library offers.
        if (getActivity() instanceof IPickResult) ((IPickResult) getActivity()).onPickResult(result);
        dismissAllowingStateLoss();
    }

    private Bitmap scale(Bitmap bitmap) {
        PickSetup setup = (PickSetup) requireArguments().getSerializable(SETUP);
        int maxSize = setup == null ? 0 : setup.getMaxSize();
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (maxSize <= 0 || side <= maxSize) return bitmap;
        float ratio = (float) maxSize / side;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)),
                Math.max(1, Math.round(bitmap.getHeight() * ratio)), true);
    }
}
