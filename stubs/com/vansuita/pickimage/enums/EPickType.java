// Stand-in for the PickImage library's pick source: where a picked image came from.
package com.vansuita.pickimage.enums;

public enum EPickType {
    CAMERA, GALLERY
}
