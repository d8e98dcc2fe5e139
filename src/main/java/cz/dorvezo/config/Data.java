/*
 * Holds app-wide static state: the preconfigured provider list and its parsed tree, an account
 * template tree that is loaded on first use, two icon caches keyed by id, and the last clicked
 * number. The icon caches are plain HashMaps, so they are read and written only through
 * synchronized static methods that share the Data class lock. TextIcon pairs a caption with either
 * a resource id or a Drawable.
 */
package cz.dorvezo.config;

import android.graphics.drawable.Drawable;

import cz.dorvezo.ali.xml.Tree;
import cz.dorvezo.jni.JNI;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Data {
	public static List<PreconfiguredProvider> preconfiguredProviders = null;
	public static Tree preconfiguredProvidersTree = null;
	private static Tree whitelableAccountTree = null;

	private static Map<String, Drawable> preconfiguredProvidersIcons = new HashMap<String, Drawable>();
	private static Map<String, Drawable> preconfiguredProvidersMainIcons = new HashMap<String, Drawable>();

	public static Tree getWhitelableAccountTree() {
		if (whitelableAccountTree == null) {
			whitelableAccountTree = new Tree();
			whitelableAccountTree.loadFromUrl("file://"
					+ JNI.makePath("accounttemplate.plist"));
		}
		return whitelableAccountTree;
	}

	/**
	 * An id that was never added returns null, and adding the same id again replaces the earlier
	 * icon.
	 */
	public static synchronized Drawable getPreconfiguredIcon(String id) {
		return preconfiguredProvidersIcons.get(id);
	}

	public static synchronized void addPreconfiguredIcon(String id, Drawable icon) {
		preconfiguredProvidersIcons.put(id, icon);
	}
	public static synchronized Drawable getPreconfiguredMainIcon(String id) {
		return preconfiguredProvidersMainIcons.get(id);
	}

	public static synchronized void addPreconfiguredMainIcon(String id, Drawable icon) {
		preconfiguredProvidersMainIcons.put(id, icon);
	}

	public static String clickedNumber = null;

	/**
	 * Each constructor leaves the other form empty: the int constructor sets a null drawable, and
	 * the Drawable constructor sets icon 0.
	 */
	public static class TextIcon {
		public String mText;
		public int mIcon;
		public Drawable mDrawable;

		public TextIcon(String text, int icon) {
			mText = text;
			mIcon = icon;

			mDrawable = null;
		}

		public TextIcon(String text, Drawable drawable) {
			mText = text;
			mIcon = 0;

			mDrawable = drawable;
		}
	}
}
