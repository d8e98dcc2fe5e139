/*
 * Builds a tab caption as a vertical LinearLayout, centred horizontally, with an icon above a bold
 * caption. The icon gets the given pixel size and a top margin of 7 pixels.
 */
package cz.dorvezo.controlls;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.softphone.R;
import cz.dorvezo.util.Util;

public class TabCaptionView extends LinearLayout {
	public TabCaptionView(Context context, String caption, Drawable icon, int iconWidth, int iconHeight) {
		super(context);

		this.setOrientation(VERTICAL);
		this.setGravity(Gravity.CENTER_HORIZONTAL);

		ImageView image = new ImageView(context);
		image.setImageDrawable(icon);
		LayoutParams lpIcon = new LayoutParams(iconWidth, iconHeight);
		lpIcon.topMargin = 7;
		TextView text = new TextView(context);
		text.setText(caption);
		text.setTypeface(text.getTypeface(), Typeface.BOLD);
		// The colour comes from a color state list resource, so the caption colour can change with
		// the view's state, such as selected or pressed.
		text.setTextColor(Util.loadColorStateList(R.color.main_top_tab_text, getContext()));
		LayoutParams lpText = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		// The image is added first, so in the vertical layout it sits above the text.
		this.addView(image, lpIcon);
		this.addView(text, lpText);
	}
}
