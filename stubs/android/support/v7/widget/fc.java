// Stand-in for the support library's RecyclerView view holder (release-build name).
package android.support.v7.widget;

import android.view.View;

public class fc {
	public final View itemView;

	public fc(View itemView) {
		this.itemView = itemView;
	}
}
