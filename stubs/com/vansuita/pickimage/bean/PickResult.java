// Stand-in for the PickImage library's result: the picked bitmap, its file path where known, the
// error if the pick failed, and where it came from.
package com.vansuita.pickimage.bean;

import android.graphics.Bitmap;

import com.vansuita.pickimage.enums.EPickType;

public class PickResult {
    private Bitmap bitmap;
    private String path;
    private Exception error;
    private EPickType pickType;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Exception getError() {
        return error;
    }

    public void setError(Exception error) {
        this.error = error;
    }

    public EPickType getPickType() {
        return pickType;
    }

    public void setPickType(EPickType pickType) {
        this.pickType = pickType;
    }
}
