package com.torralor.memelite;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * Same grid layout, except the overridden supportsPredictiveItemAnimations() always returns false.
 */
public class MyGridLayoutManager extends GridLayoutManager {

    public MyGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
