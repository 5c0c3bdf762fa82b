package br.com.lorveto.rastreamento;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a divider under each visible list item, using the theme's listDivider drawable.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;

    DividerItemDecoration(Context context) {
        final TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
    }

    // Draws a one-pixel divider along the bottom of each child
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);

        int count = parent.getChildCount();
        int left = parent.getPaddingLeft();
        // The divider spans the width inside the RecyclerView's left and right padding.
        int right = parent.getWidth() - parent.getPaddingRight();

        for (int i = 0; i < count; i++) {
            int top = parent.getChildAt(i).getBottom();
            // bottom sits one pixel below top, so each divider is one pixel tall whatever the
            // drawable's own height.
            int bottom = top + 1;

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }
}
