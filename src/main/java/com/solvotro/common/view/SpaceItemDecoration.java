/*
 * Reserves a strip of fixed height below each list item and paints it in one colour to give simple
 * dividers. setDivider must run before the list lays out; until then the height is zero and no gap
 * appears.
 */
package com.solvotro.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 列表项之间的分隔：高度与颜色
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final Context context;
    private final Paint paint = new Paint();
    private int height;

    public SpaceItemDecoration(Context context) {
        this.context = context;
    }

    public void setDivider(@ColorRes int colorRes, int height) {
        paint.setColor(ContextCompat.getColor(context, colorRes));
        this.height = height;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Only the bottom offset is set, so the last item also gets a gap below it.
        outRect.set(0, 0, 0, height);
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // The strip spans the list's inner width between its paddings, from each child's
            // bottom edge down by height pixels.
            c.drawRect(parent.getPaddingLeft(), child.getBottom(), parent.getWidth() - parent.getPaddingRight(), child.getBottom() + height, paint);
        }
    }
}
