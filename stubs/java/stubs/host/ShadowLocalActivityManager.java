// Host part (Robolectric): what Android's activity thread does for a LocalActivityManager, starting each tab's activity inside its parent.
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {
	private Activity mParent;
	private final Map<String, ActivityController<? extends Activity>> mActivities = new HashMap<>();
	private String mCurrentId;
	private boolean mResumed;

	@Implementation
	protected void __constructor__(Activity parent, boolean singleMode) {
		mParent = parent;
	}

	@Implementation
	protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
		ActivityController<? extends Activity> controller = mActivities.get(id);
		if (controller == null) {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			controller = Robolectric.buildActivity(cls, intent);
			// Android hands the parent in through Activity.attach: the framework's own parent calls (menus, finish) reach it.
			ReflectionHelpers.setField(Activity.class, controller.get(), "mParent", mParent);
			shadowOf(controller.get()).setParent(mParent);
			// Not made visible on its own: its decor view is shown inside the parent's tab content.
			controller.create().start().postCreate(null);
			mActivities.put(id, controller);
		}
		if (!id.equals(mCurrentId)) {
			// As on a device, the tab left is paused and the one shown is resumed while the parent is.
			if (mResumed && mCurrentId != null)
				mActivities.get(mCurrentId).pause();
			mCurrentId = id;
			if (mResumed)
				controller.resume();
		}
		return controller.get().getWindow();
	}

	@Implementation
	protected Activity getActivity(String id) {
		ActivityController<? extends Activity> controller = mActivities.get(id);
		return controller == null ? null : controller.get();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return mCurrentId == null ? null : getActivity(mCurrentId);
	}

	@Implementation
	protected void dispatchResume() {
		mResumed = true;
		if (mCurrentId != null)
			mActivities.get(mCurrentId).resume();
	}

	@Implementation
	protected void dispatchPause(boolean finishing) {
		mResumed = false;
		if (mCurrentId != null)
			mActivities.get(mCurrentId).pause();
	}

	@Implementation
	protected void dispatchStop() {
	}

	/** Comes after dispatchPause, so every tab's activity is paused or was never resumed. */
	@Implementation
	protected void dispatchDestroy(boolean finishing) {
		for (ActivityController<? extends Activity> controller : mActivities.values())
			controller.stop().destroy();
	}
}
