/*
 * Tests two VASAds paths. The first is registerPlugin, whose result and onPluginEnabled calls
 * depend on the plugin's prepare result, its id and the enable flag. The second is volume
 * reporting: initializing with a site id and resuming an activity starts VolumeChangeService,
 * whose reports of old, new and maximum music volume reach the listeners registered with
 * VolumeChangeManager.
 */
package com.pelvatix.ads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class VASAdsTest {

    /**
     * A plugin whose prepare result is fixed by its constructor and which counts its
     * onPluginEnabled calls; only the id differs between instances.
     */
    private static class TestPlugin extends Plugin {
        final boolean prepares;
        int enabledCount;

        TestPlugin(String id, boolean prepares) {
            super(null, id, "Test", "1.0", "Tester", null, null, 1);
            this.prepares = prepares;
        }

        @Override
        protected boolean prepare() {
            return prepares;
        }

        @Override
        protected void onPluginEnabled() {
            enabledCount++;
        }

        @Override
        protected void onPluginDisabled() {
        }
    }

    @Test
    public void registerPluginPreparesOnceAndEnablesOnlyWhenAsked() {
        TestPlugin failing = new TestPlugin("test.failing", false);
        // A failed prepare makes registration return false, and the plugin is not enabled even
        // though enabling was asked for.
        assertFalse(VASAds.registerPlugin(failing, true));
        assertEquals(0, failing.enabledCount);
        // A plugin that failed to prepare is not registered, so its id stays free.
        TestPlugin enabled = new TestPlugin("test.failing", true);
        assertTrue(VASAds.registerPlugin(enabled, true));
        assertEquals(1, enabled.enabledCount);

        TestPlugin duplicate = new TestPlugin("test.failing", true);
        // It has the same id as the plugin registered above, so it is refused and never enabled.
        assertFalse(VASAds.registerPlugin(duplicate, true));
        assertEquals(0, duplicate.enabledCount);

        TestPlugin disabled = new TestPlugin("test.disabled", true);
        // With the enable flag false, registration succeeds but onPluginEnabled is not called.
        assertTrue(VASAds.registerPlugin(disabled, false));
        assertEquals(0, disabled.enabledCount);
    }

    @Test
    public void volumeChangesReachListenersOnceAnActivityResumes() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        AudioManager audioManager = application.getSystemService(AudioManager.class);
        // The volume is set before any listening, so the first report has a known new value of 5.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        List<int[]> changes = new CopyOnWriteArrayList<>();
        VolumeChangeManager.registerListener((oldVol, newVol, maxVolume) -> changes.add(new int[]{oldVol, newVol, maxVolume}));

        // An empty site id fails initialization.
        assertFalse(VASAds.initialize(application, ""));
        assertTrue(VASAds.initialize(application, "site-id"));
        Robolectric.buildActivity(Activity.class).setup();

        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(VolumeChangeService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records started services, so the test creates the service itself from
        // the recorded intent.
        ServiceController<VolumeChangeService> service = Robolectric.buildService(VolumeChangeService.class, started).create();
        TestSupport.await(() -> changes.size() == 1);
        // The first report gives -1 as the old volume.
        assertArrayEquals(new int[]{-1, 5, max}, changes.get(0));

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // Besides changing the volume, the test notifies the content resolver of the music volume
        // setting; the report that follows pairs the previous 5 with the new 7.
        application.getContentResolver().notifyChange(Uri.parse("content://settings/system/volume_music_speaker"), null);
        TestSupport.await(() -> changes.size() == 2);
        assertArrayEquals(new int[]{5, 7, max}, changes.get(1));
        service.destroy();
    }
}
