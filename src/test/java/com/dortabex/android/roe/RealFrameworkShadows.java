/*
 * Empty shadows let Robolectric fall through to the real tab classes, and one more shadow answers
 * no to the sandbox check.
 */
package com.dortabex.android.roe;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own shadows of TabActivity, ActivityGroup, TabHost and TabHost.TabSpec fake those
 * classes, so that no tab starts its activity. These shadows implement nothing, which lets the
 * real framework run Main's tabs. SDK 35 then asks the SDK sandbox about every activity that a tab
 * starts, which Robolectric cannot answer; here no activity is a sandbox activity.
 * robolectric.properties registers them for every test.
 */
public class RealFrameworkShadows {

	/**
	 * Extends ShadowActivity to mirror the real class hierarchy, and adds no methods, so every
	 * TabActivity method runs the framework's own code.
	 */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivity {
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/**
	 * The class is hidden from the public SDK, so it is named by string and marked as outside it.
	 */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
			isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// False for every intent, so each tab's activity starts as an ordinary activity.
			return false;
		}
	}
}
