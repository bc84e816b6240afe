/*
 * Shadow classes that replace Robolectric's default shadows for TabHost, TabSpec, ActivityGroup
 * and TabActivity. Their empty bodies let the framework's real code run. Packages and Services
 * adjust the two calls that real tab launching reaches.
 */
package com.solvivo.neighbor;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.widget.TabHost;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Puts back the framework's own tabs in place of Robolectric's fakes, so that each tab starts its activity through
 * the LocalActivityManager as on a phone (robolectric.properties names these).
 */
public final class RealTabs {
    /**
     * Only a holder for the nested shadows; never instantiated.
     */
    private RealTabs() {
    }

    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }

    @Implements(ActivityGroup.class)
    public static class Group extends ShadowActivity {
    }

    /**
     * Extends Group because TabActivity is itself an ActivityGroup, so both shadows stay in the
     * same hierarchy.
     */
    @Implements(TabActivity.class)
    public static class Tabs extends Group {
    }

    /** ActivityThread asks this before it launches a tab's activity; no SDK sandbox runs here. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class Packages extends ShadowApplicationPackageManager {
        @Implementation
        protected String getSdkSandboxPackageName() {
            return "";
        }
    }

    /** A tab's activity has a context of its own; its location service is the phone's one, as on a phone. */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class Services extends ShadowContextImpl {
        @RealObject
        private Context real;

        @Implementation
        @Override
        protected Object getSystemService(String name) {
            // The application's own base context is the one every other context is compared with.
            Context app = RuntimeEnvironment.getApplication().getBaseContext();
            // Only a context other than the application's own, asking for the location service, is
            // redirected, so all contexts share the application's location manager; every other
            // name and the application's context use the default lookup.
            return Context.LOCATION_SERVICE.equals(name) && real != app ? app.getSystemService(name) : super.getSystemService(name);
        }
    }
}
