/*
 * Checks that SimpleSettings returns the caller's default for keys that have never been written,
 * returns the last value written for a key, and keeps boolean, int, long and X-boolean values as
 * written.
 */
package bratania.android.simpleprovider.simplesettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider.SimpleSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SimpleSettingsProviderTest {

    @Test
    public void keepsTheLastValueOfEachTypeAndGivesDefaultsForUnsetKeys() {
        Context context = RuntimeEnvironment.getApplication();
        // Before any write, the given default 7 comes back.
        assertEquals(7, SimpleSettings.getInt(context, "i", 7));

        SimpleSettings.setValue(context, "b", true);
        // "i" is written twice, so only the last value, -2, should be read back.
        SimpleSettings.setValue(context, "i", 3);
        SimpleSettings.setValue(context, "i", -2);
        // Long.MAX_VALUE checks that the full width of a long survives storage.
        SimpleSettings.setValue(context, "l", Long.MAX_VALUE);
        SimpleSettings.setXValue(context, "x", true);

        assertTrue(SimpleSettings.getBoolean(context, "b", false));
        assertEquals(-2, SimpleSettings.getInt(context, "i", 0));
        assertEquals(Long.MAX_VALUE, SimpleSettings.getLong(context, "l", 0));
        assertTrue(SimpleSettings.getXBoolean(context, "x", false));
        // A key never written through setXValue returns the given default, false.
        assertFalse(SimpleSettings.getXBoolean(context, "unset", false));
    }
}
