/*
 * Shows a modal dialog with a grid of every catalogued app, a cancel action and a favourite toggle
 * for the current selection. The grid is backed by a copy of activity.apps taken when the dialog
 * opens. A one-element array holds the app last focused or long-pressed, and refreshSelected
 * rewrites the toggle text from the store's "apps" list. Clicking a card dismisses the dialog and
 * opens the app; a long press hands the app to activity.appMenu with refreshSelected as its
 * callback. After show, the window is capped to the display, trimmed to whole rows, and focus
 * moves to the first card.
 */
package info.syvolix.home;

import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import info.syvolix.g2modifier.MenuDialog;

import java.util.ArrayList;
import java.util.List;

/** Modal complete-app launcher. */
final class AppDrawer {
    static void show(MainActivity activity) {
        RecyclerView content = new RecyclerView(activity);
        content.setTag("app-drawer");
        content.setPadding(20, 16, 20, 16);
        // Column count follows the app size option.
        int appSize = Appearance.get(activity, 0);
        // Six column counts, one per option of field 0 ("look-app-size", count 6 in
        // Appearance.COUNTS); the default option 1 gives 8 columns.
        int[] columnCount = {9, 8, 6, 12, 16, 24};
        int columns = columnCount[appSize];
        content.setLayoutManager(new GridLayoutManager(activity, columns));
        // Use the current catalogue snapshot.
        List<AppCatalog.AppEntry> apps = new ArrayList<>(activity.apps);
        LinearLayout shell = new LinearLayout(activity);
        shell.setOrientation(LinearLayout.VERTICAL);
        shell.setPadding(0, Ui.dp(activity, 6), 0, Ui.dp(activity, 6));
        TextView title = Ui.text(activity, activity.getString(R.string.all_apps), 22);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setPadding(Ui.dp(activity, 20), 0, 0, 0);
        shell.addView(title, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(activity, 40)));
        // Zero height with weight 1 lets the grid take all space left between the title and the
        // action row.
        shell.addView(content, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // Close must be available without first selecting a favourite.
        TextView close = Ui.text(activity, activity.getString(android.R.string.cancel), 14);
        close.setGravity(Gravity.CENTER);
        close.setFocusable(true);
        close.setClickable(true);
        close.setPadding(Ui.dp(activity, 18), 0, Ui.dp(activity, 18), 0);
        MenuDialog.paint(close, false);
        close.setOnFocusChangeListener((view, hasFocus) -> MenuDialog.paint(view, hasFocus));
        LinearLayout.LayoutParams closeParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, Ui.dp(activity, 40));
        closeParams.leftMargin = Ui.dp(activity, 16);
        closeParams.topMargin = Ui.dp(activity, 2);
        // Drawer actions sit in a row below the app grid.
        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        shell.addView(actions, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(activity, 42)));
        actions.addView(close, closeParams);
        // A one-element array so the listener lambdas can change the selection; it starts at the
        // first app, or null for an empty catalogue, which hides the toggle.
        AppCatalog.AppEntry[] selected =
                {apps.isEmpty() ? null : apps.get(0)};
        // Favourite toggle for the currently selected app.
        TextView toggle = Ui.text(activity, "", 14);
        toggle.setGravity(Gravity.CENTER);
        toggle.setFocusable(true);
        toggle.setSingleLine(true);
        toggle.setEllipsize(TextUtils.TruncateAt.END);
        toggle.setPadding(Ui.dp(activity, 12), 0, Ui.dp(activity, 12), 0);
        MenuDialog.paint(toggle, false);
        toggle.setOnFocusChangeListener((view, hasFocus) -> MenuDialog.paint(view, hasFocus));
        // Hides the toggle when nothing is selected; otherwise the text offers removal when the
        // component is already in the "apps" list and adding when it is not.
        Runnable refreshSelected = () -> {
            AppCatalog.AppEntry app = selected[0];
            toggle.setVisibility(app == null ? View.GONE : View.VISIBLE);
            if (app != null)
                toggle.setText("☆  " + activity.getString(activity.store.list("apps")
                        .contains(app.component) ? R.string.remove_favorite : R.string.add_favorite)
                        + ": " + app.label);
        };
        refreshSelected.run();
        actions.addView(toggle,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, Ui.dp(activity, 40)));
        // The dialog exists before any listener is set, because the close, toggle and card click
        // handlers all dismiss it.
        AlertDialog dialog = new StableDialog(activity).create();
        dialog.setView(shell, 0, 0, 0, 0);
        close.setOnClickListener(view -> dialog.dismiss());
        // After flipping the favourite and refreshing the home section, the selected card is
        // scrolled back into view and refocused, so focus does not stay on the toggle.
        toggle.setOnClickListener(view -> {
            if (selected[0] == null) return;
            activity.store.toggle("apps", selected[0].component);
            refreshSelected.run();
            activity.refreshFavoriteSection("apps:apps", null);
            // AppEntry does not override equals, so indexOf matches the same object from the
            // copied list.
            int selectedIndex = apps.indexOf(selected[0]);
            if (selectedIndex >= 0) {
                content.scrollToPosition(selectedIndex);
                // Posting waits for the scroll to be laid out; before that findViewByPosition can
                // return null for an off-screen row.
                content.post(() -> {
                    View item = content.getLayoutManager().findViewByPosition(selectedIndex);
                    if (item != null) item.requestFocus();
                });
            }
        });
        content.setAdapter(new RecyclerView.Adapter<MainActivity.AppHolder>() {
            @Override
            public MainActivity.AppHolder onCreateViewHolder(ViewGroup parent, int kind) {
                LinearLayout card = new Appearance.Card(activity);
                card.setOrientation(LinearLayout.VERTICAL);
                card.setFocusable(true);
                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        Ui.dp(activity, Appearance.cardHeight(activity, 76, 0)));
                params.setMargins(6, 6, 6, 6);
                card.setLayoutParams(params);
                ImageView image = new ImageView(activity);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                card.addView(image, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
                TextView label = Ui.text(activity, "", 13);
                // The roundest card shape needs a wider label inset.
                if (Appearance.get(activity, 3) == 2)
                    label.setPadding(Ui.dp(activity, 10), 0, Ui.dp(activity, 10), Ui.dp(activity, 3));
                else label.setPadding(Ui.dp(activity, 6),0,Ui.dp(activity,6),0);
                // Labels show only with the default app-label option.
                label.setVisibility(Appearance.get(activity, 11) != 0
                        ? View.GONE : View.VISIBLE);
                label.setSingleLine();
                label.setEllipsize(TextUtils.TruncateAt.END);
                card.addView(label);
                return new MainActivity.AppHolder(card, image, label);
            }

            @Override
            public void onBindViewHolder(MainActivity.AppHolder holder, int position) {
                // Listeners are set on every bind, so a recycled holder always acts on the app at
                // its current position.
                AppCatalog.AppEntry app = apps.get(position);
                holder.bindArtwork(app.image, 8);
                holder.text.setText(app.label);
                holder.itemView.setContentDescription(app.label);
                // Repaints from the view's real focus state, because a recycled card may still
                // show the look of its previous item.
                Appearance.paint(holder.itemView, holder.itemView.hasFocus(), false);
                holder.itemView.setOnFocusChangeListener((view, focused) -> {
                    Appearance.paint(view, focused, false);
                    if (focused) {
                        // Gaining focus is what moves the selection, so D-pad navigation keeps the
                        // toggle text in step with the focused card.
                        selected[0] = app;
                        refreshSelected.run();
                    }
                });
                // The dialog is dismissed before the app is opened.
                holder.itemView.setOnClickListener(view -> {
                    dialog.dismiss();
                    activity.openApp(app.component);
                });
                // Returning true consumes the long press so no click follows; refreshSelected lets
                // the menu update the toggle after it acts.
                holder.itemView.setOnLongClickListener(view -> {
                    selected[0] = app;
                    activity.appMenu(
                            app,
                            "all-app-order",
                            refreshSelected);
                    return true;
                });
            }

            @Override
            public int getItemCount() {
                return apps.size();
            }
        });
        dialog.show();
        // Each dimension is the smaller of a fixed cap and the display size less a margin, so on a
        // small display the dialog still fits with room around it.
        dialog.getWindow().setLayout(Math.min(Ui.dp(activity, 840),
                        activity.getResources().getDisplayMetrics().widthPixels - Ui.dp(activity, 32)),
                Math.min(Ui.dp(activity, 450),
                        activity.getResources().getDisplayMetrics().heightPixels - Ui.dp(activity, 32)));
        // Posted so it runs after layout, when content.getHeight() reflects the window size set
        // above.
        content.post(() -> {
            // Shrink the window so the grid shows only whole rows.
            int rowHeight = Ui.dp(activity, Appearance.cardHeight(
                    activity, 76, 0)) + 12;
            int visible = content.getHeight() - content.getPaddingTop() - content.getPaddingBottom();
            // Trimming only when at least one row fits; with less than one row, visible %
            // rowHeight equals visible and would shrink the grid to nothing. Example: rowHeight
            // 100 and visible 430 give overflow 30, leaving exactly 4 rows.
            if (visible >= rowHeight) {
                int overflow = visible % rowHeight;
                if (overflow > 0)
                    // Always recompute from the attributes currently applied to the
                    // window, never from the original 450 dp request.
                    dialog.getWindow().setLayout(
                            dialog.getWindow().getAttributes().width,
                            dialog.getWindow().getAttributes().height - overflow);
            }
            // Null when the grid is empty or the first card is not yet laid out.
            View first = content.getLayoutManager().findViewByPosition(0);
            if (first != null) first.requestFocus();
        });
    }

}
