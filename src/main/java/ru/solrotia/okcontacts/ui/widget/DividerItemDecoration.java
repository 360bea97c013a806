/*
 * Reads the theme's listDivider drawable once. After the list's children are drawn, it paints that
 * drawable just below each visible child, as wide as the child and as tall as the drawable's
 * intrinsic height.
 */
package ru.solrotia.okcontacts.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the theme's list divider under each item of a vertical list.
 */
public final class DividerItemDecoration extends RecyclerView.ItemDecoration {

	private final Drawable divider;

	public DividerItemDecoration (Context context, int orientation) {
		final TypedArray attributes = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
		// Null when the theme defines no listDivider; onDrawOver then draws nothing.
		divider = attributes.getDrawable(0);
		attributes.recycle();
	}

	@Override public void onDrawOver (Canvas canvas, RecyclerView parent) {
		if (divider == null) {
			return;
		}
		for (int i = 0; i < parent.getChildCount(); i++) {
			final View child = parent.getChildAt(i);
			// The divider starts at the child's bottom edge and hangs below it, so it covers the
			// top of whatever follows rather than the child itself.
			divider.setBounds(child.getLeft(), child.getBottom(), child.getRight(), child.getBottom() + divider.getIntrinsicHeight());
			divider.draw(canvas);
		}
	}
}
