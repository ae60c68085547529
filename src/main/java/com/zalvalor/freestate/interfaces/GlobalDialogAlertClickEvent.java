package com.zalvalor.freestate.interfaces;

/**
 * Button taps of GlobalDialogAlert; title is the dialog's type, object what the caller passed.
 */
public interface GlobalDialogAlertClickEvent {
    void onClickPosValue(String title, int type, Object object);

    /**
     * Takes the same arguments as onClickPosValue, for the negative button.
     */
    void onClickNegativeValue(String title, int type, Object object);
}
