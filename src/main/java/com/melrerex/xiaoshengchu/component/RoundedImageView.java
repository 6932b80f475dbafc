package com.melrerex.xiaoshengchu.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An ImageView whose picture is clipped to rounded corners. */
public class RoundedImageView extends ImageView {

	private int cornerRadius;
	private final Path clip = new Path();

	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCornerRadius(int cornerRadius) {
		this.cornerRadius = cornerRadius;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		clip.reset();
		clip.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), cornerRadius, cornerRadius,
				Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restore();
	}
}
