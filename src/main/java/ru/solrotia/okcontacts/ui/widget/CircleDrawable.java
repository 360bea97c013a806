/*
 * Draws a bitmap as a filled circle through a clamped BitmapShader. onBoundsChange sets the
 * shader's matrix so the bitmap's shorter side spans the circle's diameter, centred on the bounds,
 * and draw paints a circle of that diameter. The matrix is only set on a bounds change, so the
 * drawable needs bounds before it draws.
 */
package ru.solrotia.okcontacts.ui.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap cropped to a circle, centred in its bounds less the margin.
 */
public final class CircleDrawable extends Drawable {

	private final Bitmap bitmap;
	private final int margin;
	private final BitmapShader shader;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleDrawable (Bitmap bitmap, int margin) {
		this.bitmap = bitmap;
		this.margin = margin;
		shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		paint.setShader(shader);
	}

	@Override protected void onBoundsChange (Rect bounds) {
		// Scale the bitmap so that it covers the circle, and centre it.
		final float size = Math.min(bounds.width(), bounds.height()) - 2 * margin;
		// Example: bounds of 100 by 80 with margin 5 give size 70. A 200 by 140 bitmap then gets
		// scale 0.5, becomes 100 by 70, and its 70-high side exactly fills the circle.
		final float scale = size / Math.min(bitmap.getWidth(), bitmap.getHeight());
		final Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		// Translating after scaling puts the scaled bitmap's centre on the bounds' centre. With
		// the numbers above, the 100 by 70 image is shifted so that its middle meets the circle's
		// middle.
		matrix.postTranslate(bounds.exactCenterX() - bitmap.getWidth() * scale / 2, bounds.exactCenterY() - bitmap.getHeight() * scale / 2);
		shader.setLocalMatrix(matrix);
	}

	@Override public void draw (Canvas canvas) {
		final Rect bounds = getBounds();
		// Same diameter as in onBoundsChange, the shorter side less a margin on each side, so the
		// circle and the scaled bitmap line up.
		final float radius = Math.min(bounds.width(), bounds.height()) / 2f - margin;
		canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, paint);
	}

	@Override public int getIntrinsicWidth () {
		// At the intrinsic size the shorter side less the margins equals the bitmap's shorter
		// side, so the scale works out to 1.
		return bitmap.getWidth() + 2 * margin;
	}

	@Override public int getIntrinsicHeight () {
		return bitmap.getHeight() + 2 * margin;
	}

	@Override public void setAlpha (int alpha) {
		paint.setAlpha(alpha);
	}

	@Override public void setColorFilter (ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
	}

	@Override public int getOpacity () {
		// Translucent because everything outside the circle is left undrawn.
		return PixelFormat.TRANSLUCENT;
	}
}
