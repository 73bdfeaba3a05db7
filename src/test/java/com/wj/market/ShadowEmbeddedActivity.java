package com.wj.market;

import android.app.Activity;
import android.app.ActivityGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Fills a host gap: Robolectric's ShadowActivity answers getParent() from a field that only its
 * controllers set, so an activity embedded by an ActivityGroup (Main's tabs) got null. Such an
 * activity gets the parent that Activity.attach stored, as on a device. {@link Group} takes the place of
 * the group shadow, so that groups (Main, Main_Search) get it too. It extends ShadowActivity, not the group
 * shadow: Robolectric only looks up a shadow superclass that shadows the same class, so ShadowActivity's
 * methods (finish, isFinishing, ...) would be lost. A group's shadow is therefore taken as shadowOf((Activity) g).
 */
@Implements(Activity.class)
public class ShadowEmbeddedActivity extends ShadowActivity {
	@RealObject
	private Activity activity;

	@Implementation
	@Override
	protected Activity getParent() {
		Activity parent = super.getParent();
		return parent != null ? parent : (Activity) ReflectionHelpers.getField(activity, "mParent");
	}

	@Implements(ActivityGroup.class)
	public static class Group extends ShadowEmbeddedActivity {
	}
}
