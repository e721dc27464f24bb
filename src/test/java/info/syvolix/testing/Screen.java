/*
 * Walks the view trees of the activity window and of the latest showing dialog to read labels and
 * click views by them. A label is a TextView's non-empty text, else the content description; text
 * lists them in tree order, and find returns the first view containing one, searching the dialog
 * before the window. press turns a found view into a click the way its parent would receive it.
 */
package info.syvolix.testing;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

/** Reads what a screen shows and presses its buttons by label, as a person would. */
public final class Screen {
    private Screen() {}

    /** The visible texts of the window, top to bottom, one a line; the open dialog's after it. */
    public static String text(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("--- dialog ---\n");
            collect(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    /** The first shown view, dialog first, whose text or description contains the label. */
    public static View find(Activity activity, String label) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that is dismissed but still the latest is skipped.
        View found = dialog != null && dialog.isShowing()
                ? find(dialog.getWindow().getDecorView(), label) : null;
        return found != null ? found : find(activity.getWindow().getDecorView(), label);
    }

    public static void press(Activity activity, String label) {
        View view = find(activity, label);
        if (view == null) throw new AssertionError("no \"" + label + "\" on screen:\n" + text(activity));
        // A list item is clicked through its AdapterView so the list's item listener runs with the
        // right position and id.
        if (view.getParent() instanceof AdapterView) { // a list dialog's item
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
            return;
        }
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }

    private static View find(View view, String label) {
        // A view that is not VISIBLE hides its whole subtree, whether GONE or INVISIBLE.
        if (view.getVisibility() != View.VISIBLE) return null;
        // Matching is by substring, and a group whose own label matches is returned before its
        // children are searched.
        if (label(view).contains(label)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                View found = find(group.getChildAt(index), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String label(View view) {
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        // A TextView with empty text falls back to its description, so icon buttons can be found
        // by it.
        if (text == null || text.length() == 0) text = view.getContentDescription();
        return text == null ? "" : text.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        String label = label(view).trim();
        // Blank labels are skipped, so the output has no empty lines.
        if (!label.isEmpty()) out.append(label).append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) collect(group.getChildAt(index), out);
        }
    }
}
