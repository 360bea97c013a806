// Stand-in for the Google banner view. There is no ad server: loading shows a plain placeholder
// banner and reports it loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	private a_2 listener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(a_2 listener) {
		this.listener = listener;
	}

	/** Loads the banner for a request. */
	public void a(d_2 request) {
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
		setBackgroundColor(0xFFFFD54F);
		listener.a();
	}
}
