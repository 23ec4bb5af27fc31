package com.belnonia.hyperion;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host as an installed app has it: the permissions the manifest declares granted, and
 * Google's advertising-id service unbindable (Robolectric hands the Facebook SDK a null binder).
 * Each test starts a new application in the same class loader, so Picasso's singleton, which
 * HyperionApplication sets once a process, is cleared after each.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HyperionTestCase {

    protected HyperionApplication app;

    @Before
    public void setUpHost() throws Exception {
        app = (HyperionApplication) RuntimeEnvironment.getApplication();
        ShadowApplication host = shadowOf(app);
        PackageInfo info = app.getPackageManager().getPackageInfo(
                app.getPackageName(), PackageManager.GET_PERMISSIONS);
        host.grantPermissions(info.requestedPermissions);
        host.declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
    }

    @After
    public void clearPicasso() throws Exception {
        java.lang.reflect.Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
    }
}
