package cz.dorvezo.config;

import android.graphics.drawable.Drawable;

/**
 * One entry of the downloaded provider list. mIcon stays null until the icon at mIconUrl is
 * loaded; the list then shows a progress bar in its place.
 */
public class PreconfiguredProvider {
	public String mTitle;
	public String mIconUrl;
	public Drawable mIcon;
}
