/*
 * Checks the pure rules behind the home screen without any Android objects: how a saved app order
 * is reconciled with the installed apps and completed from them, how the first favourites are
 * picked, how a single row-edit session moves one item and ends, and how appearance options are
 * clamped and turned into pixel sizes. Each test calls static helpers, or one RowEditPolicy
 * instance, and compares the lists or numbers it returns.
 */
package info.syvolix.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class HomePoliciesTest {
    /**
     * Builds the expected and input lists inline; Arrays.asList gives a fixed-size list, so any
     * policy that tried to add to or remove from its input would throw here.
     */
    private static List<String> l(String... items) { return Arrays.asList(items); }

    @Test public void ordersFollowTheSavedChoiceAndTheInstalledApps() {
        // reconcile keeps only saved entries that are still installed, in saved order, and drops
        // unknown and repeated ones: (c, x, a, c) against (a, b, c) loses x and the second c,
        // giving (c, a).
        assertEquals(l("c", "a"), OrderPolicy.reconcile(l("c", "x", "a", "c"), l("a", "b", "c")));
        // complete does the same and then appends the installed apps not yet listed, in installed
        // order, so b lands after c and a.
        assertEquals(l("c", "a", "b"), OrderPolicy.complete(l("c", "x", "a"), l("a", "b", "c")));
        // With nothing saved, complete returns the installed order unchanged.
        assertEquals(l("a", "b"), OrderPolicy.complete(l(), l("a", "b")));
        // initial keeps the suggested favourites that are installed, so only b survives from (x,
        // b).
        assertEquals(l("b"), FavoriteDefaults.initial(l("x", "b"), l("a", "b", "c")));
        // When none of the suggestions is installed, the expected result is the first four
        // installed apps, which leaves e out.
        assertEquals(l("a", "b", "c", "d"), FavoriteDefaults.initial(l("x"), l("a", "b", "c", "d", "e")));
        // With fewer than four installed apps, that fallback takes all of them.
        assertEquals(l("a"), FavoriteDefaults.initial(l(), l("a")));
    }

    @Test public void rowEditMovesWithinTheEndsAndEndsOnConfirmOrCancel() {
        RowEditPolicy edit = new RowEditPolicy();
        assertFalse(edit.active());
        edit.begin("a", l("a", "b", "c"));
        // a is at index 0, so a step to the left is clamped and the order stays as it was.
        edit.move(-1);
        assertEquals(l("a", "b", "c"), edit.order());
        // A step of 5 is clamped to the last index, so a moves from the front to the end.
        edit.move(5);
        assertEquals(l("b", "c", "a"), edit.order());
        edit.move(-1);
        // Stepping back gave (b, a, c); reconciling against (a, c, d) drops the uninstalled b and
        // appends the new d.
        edit.reconcile(l("a", "c", "d"));
        assertEquals(l("a", "c", "d"), edit.order());
        // confirm hands back the edited order and ends the session in one call.
        assertEquals(l("a", "c", "d"), edit.confirm());
        assertFalse(edit.active());
        edit.begin("b", l("a", "b"));
        // Reconciling away the item being moved ends the edit by itself, without confirm or
        // cancel.
        edit.reconcile(l("a"));
        assertFalse(edit.active());
        edit.begin("b", l("a", "b"));
        edit.cancel();
        assertFalse(edit.active());
        // cancel ends the edit and also clears the order, so nothing of the abandoned edit
        // remains.
        assertTrue(edit.order().isEmpty());
    }

    @Test public void appearanceOptionsStayInBoundsAndScaleFromTheDefault() {
        // option(value, count, fallback) keeps a value in 0..count-1; 3 is outside 0..2, and so is
        // -1, so both return the fallback 1.
        assertEquals(2, AppearancePolicy.option(2, 3, 1));
        assertEquals(1, AppearancePolicy.option(3, 3, 1));
        assertEquals(1, AppearancePolicy.option(-1, 3, 1));
        // Option 1 is the default scale, so the 144 px base comes back unchanged; an unknown
        // option 9 falls back to the same scale.
        assertEquals(144, AppearancePolicy.scaled(144, 1));
        assertEquals(144, AppearancePolicy.scaled(144, 9));
        // Options 3-5 shrink in the drawer's order (12, 16, 24 columns).
        assertTrue(AppearancePolicy.scaled(144, 0) < 144 && AppearancePolicy.scaled(144, 2) > 144);
        assertTrue(AppearancePolicy.scaled(144, 5) < AppearancePolicy.scaled(144, 4)
                && AppearancePolicy.scaled(144, 4) < AppearancePolicy.scaled(144, 3) && AppearancePolicy.scaled(144, 3) < 144);
        // For the same base 104 and option 3, a row is exactly 16 px taller than its card.
        assertEquals(AppearancePolicy.cardHeight(104, 3) + 16, AppearancePolicy.rowHeight(104, 3));
        // Across sizes 1 to 5, the diameter grows strictly, and the gutter and the row minimum
        // both stay larger than the diameter.
        for (int size = 1; size < 6; size++) {
            assertTrue(AppearancePolicy.channelDiameter(size) > AppearancePolicy.channelDiameter(size - 1));
            assertTrue(AppearancePolicy.channelGutter(size) > AppearancePolicy.channelDiameter(size));
            assertTrue(AppearancePolicy.channelRowMinimum(size) > AppearancePolicy.channelDiameter(size));
        }
        // An out-of-range size 7 gives the same diameter as size 2.
        assertEquals(AppearancePolicy.channelDiameter(2), AppearancePolicy.channelDiameter(7));
    }
}
