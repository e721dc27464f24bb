/*
 * Builds the shared menu look: rounded, focus-aware backgrounds, icons cut from one strip image,
 * and dialogs whose items are icon tiles in a grid. Builder keeps the items, the checked index and
 * the listener instead of handing them to AlertDialog. create then puts a scrolling grid of tiles
 * into the dialog's view; each tile is built by tile, which uses icon and paint. Clicks go through
 * activate, which subclasses may override, and MenuTiles reuses icon and paint for plain buttons.
 */
package info.syvolix.g2modifier;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Dialog look shared by the menus: items form a grid of icon tiles. */
public final class MenuDialog {
    /**
     * Decoded on first use and kept for the process; while it is null, icon tries again.
     */
    private static Bitmap strip;

    private MenuDialog() {}

    /** Rounded fill of the appearance scheme, lighter while focused. */
    public static void paint(View view, boolean focused) {
        // A new drawable each time, since focus changes the color and stroke; at density 2 the
        // corners are 24 px and the focus stroke 4 px.
        GradientDrawable fill = new GradientDrawable();
        fill.setColor(ColorScheme.surface(view.getContext(), focused));
        fill.setCornerRadius(12 * view.getResources().getDisplayMetrics().density);
        if (focused) fill.setStroke(Math.round(2 * view.getResources().getDisplayMetrics().density),
                Color.WHITE);
        view.setBackground(fill);
    }

    /**
     * Cell n of R.drawable.menu_icons, a strip of square cells as tall as the image; null past
     * its end.
     */
    static Drawable icon(Context context, int n) {
        if (strip == null) strip = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.menu_icons);
        int size = strip == null ? 0 : strip.getHeight();
        // E.g. a strip 64 px tall and 320 px wide holds five cells: n = 4 needs 5 × 64 = 320 px
        // and is cut at x 256, while n = 5 needs 384 and gives null. A negative n or a strip that
        // failed to decode also gives null, so callers show no icon.
        if (n < 0 || size == 0 || (n + 1) * size > strip.getWidth()) return null;
        return new BitmapDrawable(context.getResources(),
                Bitmap.createBitmap(strip, n * size, 0, size, size));
    }

    /** A focusable tile with the icon's cell and the label, painted with the menu look. */
    static TextView tile(Context context, CharSequence label, int icon) {
        TextView tile = new TextView(context);
        float density = context.getResources().getDisplayMetrics().density;
        int pad = Math.round(10 * density);
        tile.setText(label);
        tile.setTextColor(Color.WHITE);
        tile.setTextSize(15);
        tile.setGravity(Gravity.CENTER_VERTICAL);
        tile.setPadding(pad, pad, pad, pad);
        tile.setFocusable(true);
        tile.setClickable(true);
        // The icon is 32 dp square, on the left, 10 dp from the text; without a cell the tile
        // shows text only.
        Drawable image = icon(context, icon);
        if (image != null) {
            image.setBounds(0, 0, Math.round(32 * density), Math.round(32 * density));
            tile.setCompoundDrawables(image, null, null, null);
            tile.setCompoundDrawablePadding(pad);
        }
        paint(tile, false);
        // Repaints on every focus change so D-pad focus stays visible.
        tile.setOnFocusChangeListener(MenuDialog::paint);
        return tile;
    }

    public static class Builder extends AlertDialog.Builder {
        private int[] icons = {};
        /**
         * Kept here rather than passed to super, so AlertDialog shows no list of its own and
         * create builds the grid instead.
         */
        private CharSequence[] items;
        /**
         * -1 means a plain item list; 0 or more marks that item and keeps the dialog open after a
         * click.
         */
        private int checked = -1;
        private DialogInterface.OnClickListener listener;
        protected CharSequence title;

        public Builder(Context context) {
            super(context);
        }

        /** Icon cells for the items in order; the last one repeats for the rest. */
        public Builder icons(int... icons) {
            this.icons = icons;
            return this;
        }

        @Override public Builder setTitle(CharSequence title) {
            this.title = title;
            super.setTitle(title);
            return this;
        }

        @Override public Builder setTitle(int title) {
            return setTitle(getContext().getText(title));
        }

        @Override public Builder setItems(CharSequence[] items,
                                          DialogInterface.OnClickListener listener) {
            this.items = items;
            this.listener = listener;
            return this;
        }

        @Override public Builder setItems(int items, DialogInterface.OnClickListener listener) {
            return setItems(getContext().getResources().getTextArray(items), listener);
        }

        /** A grid too; the checked item carries a mark and the listener closes the dialog. */
        @Override public Builder setSingleChoiceItems(CharSequence[] items, int checked,
                                                      DialogInterface.OnClickListener listener) {
            // A negative checked makes this behave like setItems.
            this.checked = checked;
            return setItems(items, listener);
        }

        @Override public Builder setSingleChoiceItems(int items, int checked,
                                                      DialogInterface.OnClickListener listener) {
            return setSingleChoiceItems(getContext().getResources().getTextArray(items), checked,
                    listener);
        }

        @Override public AlertDialog create() {
            AlertDialog dialog = super.create();
            // Without items, the dialog stays a plain AlertDialog.
            if (items == null) return dialog;
            GridLayout grid = new GridLayout(getContext());
            grid.setTag("syvolix:menu-grid");
            // Up to four items sit in one row; more wrap into three columns, e.g. 7 items give
            // rows of 3, 3 and 1.
            grid.setColumnCount(items.length > 4 ? 3 : Math.max(1, items.length));
            int gap = Math.round(6 * getContext().getResources().getDisplayMetrics().density);
            for (int index = 0; index < items.length; index++) {
                // E.g. icons {2, 5} give cell 2 to item 0 and cell 5 to item 1 and every later
                // item; with no icons, -1 makes icon return null.
                int icon = icons.length == 0 ? -1 : icons[Math.min(index, icons.length - 1)];
                TextView tile = tile(getContext(), (index == checked ? "✓ " : "") + items[index],
                        icon);
                // Copied so the lambda captures this iteration's index.
                int which = index;
                tile.setOnClickListener(view -> activate(dialog, which, () -> {
                    if (listener != null) listener.onClick(dialog, which);
                }));
                GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                        GridLayout.spec(GridLayout.UNDEFINED),
                        GridLayout.spec(GridLayout.UNDEFINED, 1f));
                // Zero width with column weight 1 shares each row equally among the columns.
                params.width = 0;
                params.setMargins(gap, gap, gap, gap);
                grid.addView(tile, params);
            }
            ScrollView scroll = new ScrollView(getContext());
            scroll.setPadding(gap * 2, gap, gap * 2, gap);
            scroll.addView(grid);
            dialog.setView(scroll);
            // Focus moves to the checked tile once the dialog is shown, when the grid is attached
            // and can take focus; an out-of-range checked leaves focus wherever the window puts
            // it.
            if (checked >= 0 && checked < items.length) dialog.setOnShowListener(
                    shown -> grid.getChildAt(checked).requestFocus());
            return dialog;
        }

        /** Runs a chosen item; a plain item list closes afterwards, a choice list closes itself. */
        protected void activate(AlertDialog dialog, int index, Runnable action) {
            action.run();
            // The action runs before any dismissal, so it still sees the dialog open.
            if (checked < 0) dialog.dismiss();
        }
    }
}
