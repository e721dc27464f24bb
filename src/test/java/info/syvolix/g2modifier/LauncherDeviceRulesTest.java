/*
 * Checks that LauncherDeviceRules.profile names a profile only when maker, model, device, product
 * and SDK level all match a known identity, and returns an empty string otherwise; it also checks
 * the homeOnly and ugoos14 flags and the ADB port of the G2 profile.
 */
package info.syvolix.g2modifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LauncherDeviceRulesTest {
    @Test public void eachKnownIdentityHasItsProfileAndOthersNone() {
        assertEquals("G2", LauncherDeviceRules.profile("RockTek", "RT-G2", "SEI804RT", "YYJ", 28));
        assertEquals("G2_NEXT", LauncherDeviceRules.profile("RockTek", "G2S", "SEID04RT", "HPH", 34));
        assertEquals("UGOOS_X5M_14", LauncherDeviceRules.profile("Ugoos", "X5M", "franklin", "franklin", 34));
        assertEquals("UGOOS_SK4_14", LauncherDeviceRules.profile("Ugoos", "SK4", "franklin", "franklin", 34));
        assertEquals("UGOOS_AM9_PRO_14", LauncherDeviceRules.profile("Ugoos", "AM9 Pro", "franklin", "franklin", 34));
        assertEquals("TOX5_LITE_14", LauncherDeviceRules.profile("Tanix", "TOX5-Lite", "franklin", "franklin", 34));
        // Only the fourth field differs from the G2 identity, yet the result is empty.
        assertEquals("", LauncherDeviceRules.profile("RockTek", "RT-G2", "SEI804RT", "other", 28));
        // The G2_NEXT identity on SDK 30 instead of 34 gets no profile.
        assertEquals("", LauncherDeviceRules.profile("RockTek", "G2S", "SEID04RT", "HPH", 30));
        assertEquals("", LauncherDeviceRules.profile("Acme", "Box", "franklin", "franklin", 34));
        assertTrue(LauncherDeviceRules.homeOnly("UGOOS_SK4_14") && LauncherDeviceRules.ugoos14("TOX5_LITE_14"));
        assertFalse(LauncherDeviceRules.homeOnly("G2") || LauncherDeviceRules.ugoos14("G2_NEXT"));
        assertEquals(5555, LauncherDeviceRules.adbPort("G2"));
    }
}
