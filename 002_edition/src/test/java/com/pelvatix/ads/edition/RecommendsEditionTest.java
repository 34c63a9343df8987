/*
 * Checks that RecommendsEdition.initialize refuses an empty or null site id without recording an
 * edition. With a real site id it returns true and stores the edition name and this module's
 * BuildConfig version under the "com.pelvatix.ads" domain of Configuration.
 */
package com.pelvatix.ads.edition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelvatix.ads.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared by the edition versions 002 to 008: each runs it against its own RecommendsEdition and
 * BuildConfig.
 */
@RunWith(RobolectricTestRunner.class)
public class RecommendsEditionTest {

    @Test
    public void initializeRecordsTheEditionAndStartsTheSdkOnlyWithASiteId() {
        Application application = RuntimeEnvironment.getApplication();
        assertFalse(RecommendsEdition.initialize(application, ""));
        assertFalse(RecommendsEdition.initialize(application, null));
        // Neither refused call leaves an edition name behind.
        assertNull(Configuration.getString("com.pelvatix.ads", "editionName", null));

        assertTrue(RecommendsEdition.initialize(application, "site-id"));
        assertEquals("recommends-edition", Configuration.getString("com.pelvatix.ads", "editionName", null));
        assertEquals(BuildConfig.VERSION_NAME, Configuration.getString("com.pelvatix.ads", "editionVersion", null));
    }
}
