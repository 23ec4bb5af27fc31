package com.belnonia.hyperion;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs under Robolectric with the application the manifest names (TestHyperionApplication sets
 * up the host before it starts).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HyperionTestCase {

    protected HyperionApplication app;

    @Before
    public void setUpHost() {
        app = (HyperionApplication) RuntimeEnvironment.getApplication();
    }
}
