package com.zalvalor.freestate.interfaces;

/**
 * A fragment that handles the back press itself.
 */
public interface OnBackPressedFragment {
    /**
     * Implementers take over the whole back action for their screen.
     */
    void onBackPressedFragment();
}
