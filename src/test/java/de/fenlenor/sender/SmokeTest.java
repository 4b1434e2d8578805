package de.fenlenor.sender;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void loads() {
        Context c = org.robolectric.RuntimeEnvironment.getApplication();
        assertNotNull(c.getDrawable(R.drawable.home_background));
        assertEquals(34, c.getApplicationInfo().targetSdkVersion);
    }
}
