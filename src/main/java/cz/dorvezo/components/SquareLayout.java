package cz.dorvezo.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import cz.dorvezo.softphone.R;

/**
 * A LinearLayout of fixed proportions: its height is scale times its width (attribute "scale",
 * 1 for a square), as large as the space given allows.
 */
public class SquareLayout extends LinearLayout {
	private float mScale;

	public SquareLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SquareLayout);
		mScale = a.getFloat(R.styleable.SquareLayout_scale, 1f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED || width * mScale <= height) {
			height = (int) (width * mScale);
		} else {
			width = (int) (height / mScale);
		}
		super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}
}
