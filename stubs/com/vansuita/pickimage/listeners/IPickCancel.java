// Stand-in for the PickImage library's cancel listener: called when the pick is cancelled.
package com.vansuita.pickimage.listeners;

public interface IPickCancel {
    void onCancelClick();
}
