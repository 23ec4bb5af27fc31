package com.belnonia.hyperion;

import android.content.pm.PackageManager;

import com.squareup.picasso.Picasso;

import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric creates this in place of HyperionApplication (its Test prefix) for the tests and the
 * start. It sets up the host as an installed app has it before the app starts: the permissions the
 * manifest declares granted, and Google's advertising-id service unbindable (Robolectric hands the
 * Facebook SDK a null binder). Each test starts a new application in the same class loader, so
 * Picasso's singleton, which HyperionApplication sets once a process, is cleared first.
 */
public class TestHyperionApplication extends HyperionApplication {

    @Override
    public void onCreate() {
        ShadowApplication host = shadowOf(this);
        try {
            host.grantPermissions(getPackageManager().getPackageInfo(
                    getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        host.declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        super.onCreate();
    }
}
