// Stand-in for the support library's RecyclerView: a plain, unrecycled list that makes and binds a
// holder for every position, shows their views in order and draws its decorations over them.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends LinearLayout {
	private final List<ItemDecoration> decorations = new ArrayList<>();
	private ec adapter;

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setWillNotDraw(false);
	}

	public void setAdapter(ec adapter) {
		this.adapter = adapter;
		adapter.list = this;
		bind();
	}

	public void setLayoutManager(LinearLayoutManager layout) {
		setOrientation(layout.orientation);
	}

	public void a(ItemDecoration decoration) {
		decorations.add(decoration);
		invalidate();
	}

	@SuppressWarnings("unchecked")
	void bind() {
		removeAllViews();
		for (int position = 0; position < adapter.a(); position++) {
			final fc holder = adapter.a(this, 0);
			adapter.a(holder, position);
			addView(holder.itemView);
		}
	}

	@Override protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		for (ItemDecoration decoration : decorations) {
			decoration.onDrawOver(canvas, this);
		}
	}

	public abstract static class ItemDecoration {
		public abstract void onDrawOver(Canvas canvas, RecyclerView parent);
	}
}
