package lnw.jpkidshop;

import com.bumptech.glide.request.target.ViewTarget;
import com.facebook.FacebookSdk;

import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric runs this in place of YourApplication (its "Test" + application name rule). Every
 * test gets a fresh application in the same JVM, but Glide's view-tag id is set once per process,
 * so its "already used" mark is cleared before YourApplication sets it again. Robolectric starts no
 * content provider, so the Facebook SDK is started here as its FacebookInitProvider does on a device.
 */
public class TestYourApplication extends YourApplication {
	@Override
	public void onCreate() {
		ReflectionHelpers.setStaticField(ViewTarget.class, "isTagUsedAtLeastOnce", false);
		super.onCreate();
		FacebookSdk.sdkInitialize(this);
	}
}
