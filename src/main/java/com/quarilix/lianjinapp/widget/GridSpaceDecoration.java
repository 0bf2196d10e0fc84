/*
 * Gives every RecyclerView item the same pixel inset on all four sides.
 */
package com.quarilix.lianjinapp.widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 网格列表每项四周的间距(像素)
 */
public class GridSpaceDecoration extends RecyclerView.ItemDecoration {
    private int space;

    public GridSpaceDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Neighbouring items each add their own inset, so the gap between two items is twice
        // space, while the outer edge gets it once.
        outRect.set(space, space, space, space);
    }
}
