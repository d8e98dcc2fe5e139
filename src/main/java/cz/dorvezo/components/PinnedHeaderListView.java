package cz.dorvezo.components;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

/**
 * A list that keeps the header of the first visible section pinned at its top. The next
 * section's first row pushes the header up as it arrives. The adapter must implement
 * PinnedHeaderAdapter.
 */
public class PinnedHeaderListView extends ListView {

	public interface PinnedHeaderAdapter {
		int PINNED_HEADER_GONE = 0;
		int PINNED_HEADER_VISIBLE = 1;
		int PINNED_HEADER_PUSHED_UP = 2;

		/**
		 * One of the PINNED_HEADER_ values for the list's first visible position.
		 */
		int getPinnedHeaderVisibility(int position);

		/**
		 * Fills the header for the section of position; alpha runs from 0 (gone) to 255.
		 */
		void configurePinnedHeader(View header, int position, int alpha);
	}

	private View mHeader;

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Inflates the pinned header from a layout resource.
	 */
	public void setPinnedHeaderView(int layout) {
		mHeader = LayoutInflater.from(getContext()).inflate(layout, this, false);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (getChildCount() == 0) {
			return;
		}
		PinnedHeaderAdapter pinned = (PinnedHeaderAdapter) getAdapter();
		int position = getFirstVisiblePosition();
		int state = pinned.getPinnedHeaderVisibility(position);
		if (state == PinnedHeaderAdapter.PINNED_HEADER_GONE) {
			return;
		}
		mHeader.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int height = mHeader.getMeasuredHeight();
		mHeader.layout(0, 0, getWidth(), height);
		int top = 0;
		int alpha = 255;
		if (state == PinnedHeaderAdapter.PINNED_HEADER_PUSHED_UP) {
			// The first row is the last of its section: the header sits on its bottom edge and
			// fades as it leaves.
			int bottom = getChildAt(0).getBottom();
			if (bottom < height) {
				top = bottom - height;
				alpha = 255 * (height + top) / height;
			}
		}
		pinned.configurePinnedHeader(mHeader, position, alpha);
		int save = canvas.save();
		canvas.translate(0, top);
		mHeader.draw(canvas);
		canvas.restoreToCount(save);
	}
}
