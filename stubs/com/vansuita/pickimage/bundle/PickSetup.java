// Stand-in for the PickImage library's settings: the largest side of the picked image, and the
// flip option (kept; the platform camera intent shows no preview of ours to flip).
package com.vansuita.pickimage.bundle;

import java.io.Serializable;

public class PickSetup implements Serializable {
    private int maxSize;
    private boolean flip;

    public PickSetup setMaxSize(int maxSize) {
        this.maxSize = maxSize;
        return this;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public PickSetup setFlip(boolean flip) {
        this.flip = flip;
        return this;
    }
}
