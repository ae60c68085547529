/*
 * Collects constraints in one ConstraintSet across several calls and applies them together. Each
 * layout method stretches a view to the full width or height of its target. The container's own id
 * is mapped to PARENT_ID. applyToLayout then pushes the whole set onto the layout, optionally
 * animated.
 */
package com.zalvalor.freestate.helpers;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.transition.TransitionManager;

/**
 * Builds a ConstraintSet for the video screen's container: views stretched across the container's
 * width or height, then applied to the layout.
 */
public class ConstraintSetHelper {

    private final ConstraintSet set = new ConstraintSet();
    private final int container;

    public ConstraintSetHelper(int containerViewId) {
        container = containerViewId;
    }

    public void layoutViewAllContainerWide(int viewId, int parentId) {
        int target = target(parentId);
        set.constrainWidth(viewId, ConstraintSet.MATCH_CONSTRAINT);
        set.connect(viewId, ConstraintSet.START, target, ConstraintSet.START);
        set.connect(viewId, ConstraintSet.END, target, ConstraintSet.END);
    }

    public void layoutViewAllContainerHeight(int viewId, int parentId) {
        int target = target(parentId);
        set.constrainHeight(viewId, ConstraintSet.MATCH_CONSTRAINT);
        set.connect(viewId, ConstraintSet.TOP, target, ConstraintSet.TOP);
        set.connect(viewId, ConstraintSet.BOTTOM, target, ConstraintSet.BOTTOM);
    }

    public void applyToLayout(ConstraintLayout layout, boolean animated) {
        if (animated) {
            // beginDelayedTransition has to run before applyTo so that the constraint change is
            // animated rather than applied instantly.
            TransitionManager.beginDelayedTransition(layout);
        }
        set.applyTo(layout);
    }

    private int target(int id) {
        // For example, with containerViewId R.id.root, target(R.id.root) returns PARENT_ID, so the
        // view is bound to its ConstraintLayout parent. Any other id is used as a sibling view.
        return id == container ? ConstraintSet.PARENT_ID : id;
    }
}
