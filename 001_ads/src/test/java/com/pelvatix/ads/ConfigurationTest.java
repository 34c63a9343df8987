/*
 * Checks how Configuration guards a value with a security key: once a value is set with a key,
 * only a setter giving that same key can replace it, while a value set without a key accepts any
 * setter, and a typed getter returns its default when the stored value has another type.
 */
package com.pelvatix.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    @Test
    public void aValueSetWithASecurityKeyIsReplacedOnlyWithThatKey() {
        assertTrue(Configuration.setString("one", "test.domain", "locked", "key"));
        // A different key and no key at all are both refused, so the read below still gives "one".
        assertFalse(Configuration.setString("two", "test.domain", "locked", "other-key"));
        assertFalse(Configuration.setString("two", "test.domain", "locked", null));
        assertEquals("one", Configuration.getString("test.domain", "locked", null));
        assertTrue(Configuration.setString("three", "test.domain", "locked", "key"));
        assertEquals("three", Configuration.getString("test.domain", "locked", null));

        // Without a security key anyone may replace the value.
        assertTrue(Configuration.set(true, "test.domain", "open", null));
        Map<String, Object> map = Collections.singletonMap("a", 1);
        // The map replaces the boolean true set just above.
        assertTrue(Configuration.set(map, "test.domain", "open", "key"));
        assertEquals(map, Configuration.getMap("test.domain", "open", null));
        // A value of another type gives the default.
        assertEquals(Boolean.FALSE, Configuration.getBoolean("test.domain", "open", false));
    }
}
