/*
 * Draws the image as a circle that fills the padded content area. onDraw turns the drawable into a
 * bitmap through getBitmap, scales it to cover the circle's bounding square, and paints the circle
 * with a clamped BitmapShader. Only non-bitmap drawables are rasterized, and the last one is
 * cached.
 */
package com.zendera.powerbeats.lyuck.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形头像: 图片按 centerCrop 铺满后裁成圆形
 */
public class CircleImageView extends ImageView {

	/**
	 * Reused across draws; its shader is replaced on every onDraw.
	 */
	private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix shaderMatrix = new Matrix();
	// 最近一次绘制所用的图片 (非 BitmapDrawable 时转成的位图)
	private Drawable cachedDrawable;
	private Bitmap cachedBitmap;

	public CircleImageView(Context context) {
		super(context);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// super.onDraw is not called, so the normal image drawing is fully replaced by the circle.
		Drawable drawable = getDrawable();
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		if (drawable == null || w <= 0 || h <= 0) {
			return;
		}
		Bitmap bitmap = getBitmap(drawable, w, h);
		if (bitmap == null) {
			return;
		}
		float radius = Math.min(w, h) / 2f;
		float cx = getPaddingLeft() + w / 2f;
		float cy = getPaddingTop() + h / 2f;
		// The larger ratio makes the bitmap cover the circle's square: for radius 50 and a 200x100
		// bitmap, scale is max(0.5, 1.0) = 1.0, and the translation centres it, cutting 50 px off
		// each side.
		float scale = Math.max(2 * radius / bitmap.getWidth(), 2 * radius / bitmap.getHeight());
		shaderMatrix.setScale(scale, scale);
		shaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(shaderMatrix);
		bitmapPaint.setShader(shader);
		canvas.drawCircle(cx, cy, radius, bitmapPaint);
	}

	private Bitmap getBitmap(Drawable drawable, int w, int h) {
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// The cache is keyed on drawable identity, so a new drawable is rasterized again while
		// redraws of the same one reuse the bitmap.
		if (drawable == cachedDrawable && cachedBitmap != null) {
			return cachedBitmap;
		}
		// Drawables without an intrinsic size, such as a ColorDrawable, are rendered at the
		// content size.
		int bw = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : w;
		int bh = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : h;
		Bitmap bitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, bw, bh);
		drawable.draw(canvas);
		cachedDrawable = drawable;
		cachedBitmap = bitmap;
		return bitmap;
	}
}
