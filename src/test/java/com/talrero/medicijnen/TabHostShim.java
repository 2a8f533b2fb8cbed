/*
 * Lets tab screens run under Robolectric with the platform's own tab classes. The four empty
 * @Implements classes hand the work to the framework code, so TabHost adds tab content through
 * LocalActivityManager.startActivity, which TabActivityManager intercepts.
 */
package com.talrero.medicijnen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's embedding part for tests that start a TabActivity: empty shadows let the framework's
 * own TabHost, TabSpec, TabActivity and ActivityGroup run, and the LocalActivityManager builds each
 * tab's activity with Robolectric. Tests list all five in @Config(shadows = {...}).
 */
public class TabHostShim {

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivity {
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	@Implements(LocalActivityManager.class)
	public static class TabActivityManager {
		@RealObject
		private LocalActivityManager manager;
		private Activity current;

		@Implementation
		protected Window startActivity(String id, Intent intent) {
			// mParent is the framework's private field for the activity group that owns this
			// manager; making it the child's parent lets the tab's activity reach that group
			// through getParent().
			Activity parent = ReflectionHelpers.getField(manager, "mParent");
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(classOf(intent), intent);
			// Each call replaces current, whatever the id, so getCurrentActivity returns the last
			// tab started.
			current = controller.get();
			shadowOf(current).setParent(parent);
			// setup() runs create, start, postCreate, resume and visible, so the returned window
			// already holds the tab's content view.
			controller.setup();
			return current.getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current;
		}

		@SuppressWarnings("unchecked")
		private static Class<? extends Activity> classOf(Intent intent) {
			try {
				return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			} catch (ClassNotFoundException e) {
				// A component that names no loadable class fails the test at once instead of
				// returning null.
				throw new IllegalStateException(e);
			}
		}
	}
}
