/*
 * Small stand-in for the FABRevealLayout library (com.truizlop.fabreveallayout): a RelativeLayout
 * holding a FloatingActionButton, a main view and a secondary view (the first and second other
 * children). A FAB click shows the secondary view in place of the main view and the FAB;
 * revealMainView goes back. No reveal animation is drawn.
 */
package com.truizlop.fabreveallayout;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class FABRevealLayout extends RelativeLayout {

    public interface OnRevealChangeListener {
        void onMainViewAppeared(FABRevealLayout fabRevealLayout, View mainView);

        void onSecondaryViewAppeared(FABRevealLayout fabRevealLayout, View secondaryView);
    }

    private FloatingActionButton fab;
    private View mainView;
    private View secondaryView;
    private OnRevealChangeListener onRevealChangeListener;
    private boolean secondaryShowing = false;
    private int fabVisibility = VISIBLE;

    public FABRevealLayout(Context context) {
        super(context);
    }

    public FABRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FABRevealLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof FloatingActionButton) {
                fab = (FloatingActionButton) child;
            } else if (mainView == null) {
                mainView = child;
            } else if (secondaryView == null) {
                secondaryView = child;
            }
        }
        if (secondaryView != null) {
            secondaryView.setVisibility(GONE);
        }
        if (fab != null) {
            fab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    revealSecondaryView();
                }
            });
        }
    }

    public void setOnRevealChangeListener(OnRevealChangeListener listener) {
        this.onRevealChangeListener = listener;
    }

    /**
     * The FAB's visibility before the reveal is kept, so a FAB its screen hid stays hidden when
     * the main view comes back.
     */
    public void revealSecondaryView() {
        if (secondaryShowing) {
            return;
        }
        secondaryShowing = true;
        if (fab != null) {
            fabVisibility = fab.getVisibility();
            fab.setVisibility(GONE);
        }
        if (mainView != null) {
            mainView.setVisibility(GONE);
        }
        if (secondaryView != null) {
            secondaryView.setVisibility(VISIBLE);
        }
        if (onRevealChangeListener != null) {
            onRevealChangeListener.onSecondaryViewAppeared(this, secondaryView);
        }
    }

    public void revealMainView() {
        if (!secondaryShowing) {
            return;
        }
        secondaryShowing = false;
        if (secondaryView != null) {
            secondaryView.setVisibility(GONE);
        }
        if (mainView != null) {
            mainView.setVisibility(VISIBLE);
        }
        if (fab != null) {
            fab.setVisibility(fabVisibility);
        }
        if (onRevealChangeListener != null) {
            onRevealChangeListener.onMainViewAppeared(this, mainView);
        }
    }
}
