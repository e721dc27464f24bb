/*
 * Pure lookups that map stored option indexes to sizes. option clamps an index into range, and the
 * sizing methods build row, card and gutter sizes from the two tables.
 */
package info.syvolix.home;

/** Bounds and sizes behind the appearance options. */
final class AppearancePolicy {
    /**
     * Percent of the base size per size option; option 1 (the default) is the base itself, and
     * the three button sizes use the first three (85, 100, 115 like their text). Options 3-5
     * shrink like the drawer's 12, 16 and 24 columns against its 8 at the base.
     */
    private static final int[] SCALE = {85, 100, 115, 67, 50, 33};
    /** Row icon diameter in dp per channel size option. */
    private static final int[] DIAMETER = {32, 40, 48, 56, 64, 76};

    private AppearancePolicy() {}

    /** The value when it is one of the count choices, else the fallback. */
    static int option(int value, int count, int fallback) {
        // Out-of-range saved values, such as a negative index, fall back instead of throwing.
        return value >= 0 && value < count ? value : fallback;
    }

    /** The base size at the option's scale, rounded. */
    static int scaled(int base, int option) {
        // For example, base 104 at option 2 is round(104 * 115 / 100f) = 120. An unknown option
        // such as 9 uses option 1 and gives 104.
        return Math.round(base * SCALE[option(option, SCALE.length, 1)] / 100f);
    }

    /** A row holds a card plus 8 dp above and below. */
    static int rowHeight(int base, int option) { return cardHeight(base, option) + 16; }

    /** A channel row must fit its icon and the icon's margins. */
    static int channelRowMinimum(int channelSize) { return channelDiameter(channelSize) + 24; }

    static int channelDiameter(int channelSize) {
        // The default option 2 is 48 dp, which gives a 64 dp gutter and a 72 dp row minimum.
        return DIAMETER[option(channelSize, DIAMETER.length, 2)];
    }

    /** The column the row icons take on the left; rows without icons indent by it. */
    static int channelGutter(int channelSize) { return channelDiameter(channelSize) + 16; }

    /**
     * Cards scale exactly like scaled, so rowHeight(104, 0) is round(88.4) + 16 = 104.
     */
    static int cardHeight(int base, int option) { return scaled(base, option); }
}
