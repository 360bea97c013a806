// Stand-in for the support library's RecyclerView adapter (release-build name).
package android.support.v7.widget;

import android.view.ViewGroup;

public abstract class ec<VH extends fc> {
	RecyclerView list;

	/** Makes a holder for an item view. */
	public abstract VH a(ViewGroup parent, int viewType);

	/** Binds a holder to the item at a position. */
	public abstract void a(VH holder, int position);

	/** The item count. */
	public abstract int a();

	/** Tells the list that the data changed. */
	public final void c() {
		if (list != null) {
			list.bind();
		}
	}
}
