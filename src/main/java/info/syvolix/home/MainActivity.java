/*
 * Runs the home screen: a header row with weather, action buttons and a clock sits above a
 * vertical scroll of sections, with the favorites row first and the sections added by HomeContent
 * after it. The app catalog loads on a background executor, and results reach the main thread
 * through a handler. render() rebuilds or reuses keyed section views, and renderPassive() defers
 * that while a dialog or an edit is active. Focus is remembered as a view tag string and restored
 * after layout. Counters drop stale catalog results and stale layout callbacks. Shown dialogs are
 * tracked weakly so that only the topmost one stays visible.
 */
package info.syvolix.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import info.syvolix.g2modifier.AutoUpdateCheck;
import info.syvolix.g2modifier.CompanionService;
import info.syvolix.g2modifier.DeviceGuard;
import info.syvolix.g2modifier.HomeDiagnostics;
import info.syvolix.g2modifier.HomeUpdateRecovery;
import info.syvolix.g2modifier.InfoOverlayService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends Activity {
    /**
     * Log tag for warnings; startup timings go under a separate tag.
     */
    private static final String TAG = "TZHome";

    protected FrameLayout root;
    protected ScrollView scroll;
    protected LinearLayout top;
    protected LinearLayout rows;
    protected WeatherView weather;
    private LinearLayout headerActions;
    private UsbHeader usbHeader;
    /**
     * headerLabels and headerCallbacks are parallel lists: entry i of each belongs to the same
     * header action, added together by addTop and read by index in rebuildHeader and headerMenu.
     */
    private final List<String> headerLabels = new ArrayList<>();
    private final List<Runnable> headerCallbacks = new ArrayList<>();
    HomeContent content;
    WhatsNew whatsNew;
    private AutoUpdateCheck autoUpdates;
    protected List<AppCatalog.AppEntry> apps = new ArrayList<>();
    /**
     * Catalog loads get their own single-thread executor, so they run one at a time in submission
     * order. worker handles other background jobs such as cache invalidation. Both are shut down
     * in onDestroy.
     */
    private final ExecutorService catalogWorker = Executors.newSingleThreadExecutor();
    protected final ExecutorService worker = Executors.newSingleThreadExecutor();
    protected final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Incremented by every reload and by onDestroy. A posted catalog result is applied only if the
     * counter still equals the value its load captured. Example: reloads capture 1 and then 2; if
     * result 1 arrives after reload 2 started, 1 != 2 and it is dropped.
     */
    protected int generation = 0;
    private final long startupAt = SystemClock.elapsedRealtime();
    private boolean startupDrawLogged;
    /**
     * Holds the selected app and working order while an app is being moved; active() gates
     * move-mode key handling and rendering.
     */
    private final RowEditPolicy appEdit = new RowEditPolicy();
    /**
     * Row key of the move in progress, "apps" or "all-app-order"; empty when no move is active.
     */
    private String appMoveRow = "";
    /**
     * Tile that restoreAppFocus is trying to focus; empty means nothing is pending.
     */
    private String pendingAppComponent = "";
    private String pendingAppRow = "";
    /**
     * Key code whose DOWN ended an app move. Its repeats and its UP are swallowed until the UP
     * arrives, so releasing the key does not also click or go back.
     */
    private int consumedEditKey = 0;
    /**
     * Counts restoreAppFocus retries since the last retainAppFocus.
     */
    private int appFocusAttempt;
    private final Runnable restoreAppFocus = new Runnable() {
        @Override public void run() {
            // Returns without reposting. onWindowFocusChanged posts this runnable again once the
            // window regains focus.
            if (pendingAppComponent.isEmpty() || isDestroyed()
                    || !hasWindowFocus() || hasDialogs()) return;
            RecyclerView row = root.findViewWithTag("app-row:" + pendingAppRow);
            // A row with pending adapter updates or a requested layout may still show old child
            // views, so the lookup waits until both have settled.
            boolean rowReady = row != null && !row.hasPendingAdapterUpdates()
                    && !row.isLayoutRequested();
            View target = rowReady ? row.findViewWithTag("app:" + pendingAppRow + ":"
                    + pendingAppComponent) : null;
            // Rejects a view that RecyclerView reports at NO_POSITION, such as one being removed,
            // so focus never lands on a tile that is about to vanish.
            if (target != null && row.getChildAdapterPosition(target) != RecyclerView.NO_POSITION
                    && target.requestFocus()) {
                pendingAppComponent = "";
                pendingAppRow = "";
                target.requestRectangleOnScreen(new Rect(0, 0, target.getWidth(),
                        target.getHeight()), true);
                return;
            }
            // The tile is not laid out yet. Rebuild the visible list the same way render does (the
            // move order, reconciled favorites, or the completed all-app order, filtered by the
            // query) so scrollToPosition brings the right index on screen for a later frame.
            if (rowReady && row.getAdapter() != null) {
                List<String> components = new ArrayList<>();
                for (AppCatalog.AppEntry app : apps) components.add(app.component);
                List<String> order = appEdit.active() ? appEdit.order()
                        : pendingAppRow.equals("apps")
                        ? OrderPolicy.reconcile(store.list("apps"), components)
                        : OrderPolicy.complete(store.list("all-app-order"), components);
                List<AppCatalog.AppEntry> visible = orderedApps(order,
                        content == null ? "" : content.query());
                int position = -1;
                for (int index = 0; index < visible.size(); index++) {
                    if (visible.get(index).component.equals(pendingAppComponent)) {
                        position = index;
                        break;
                    }
                }
                if (position >= 0) row.scrollToPosition(position);
            }
            // Retries once per animation frame. After 60 attempts (about a second at 60 frames per
            // second) the pending target is abandoned.
            if (++appFocusAttempt < 60) root.postOnAnimation(this);
            else {
                pendingAppComponent = "";
                pendingAppRow = "";
            }
        }
    };
    /**
     * Row tag and item index to refocus after a favorites-only rebuild. Set by
     * refreshFavoriteSection and consumed once by render.
     */
    private String favoriteOriginRow;
    private int favoriteOriginIndex;
    /**
     * Cache of built section views keyed by section key, kept in insertion order and reused by
     * passive renders while their signature is unchanged.
     */
    private final Map<String, Section> sections = new LinkedHashMap<>();
    /**
     * Section views requested during the current render, in screen order. Reset at the start of
     * each render.
     */
    private List<View> desiredSections;
    /**
     * Set when a passive render kept a focused section whose signature had changed. The focus
     * listener then schedules another passive render.
     */
    private boolean deferredSections;
    /**
     * True only while renderPassive's render call runs; it lets section() keep focused sections
     * and makes render keep the current focus.
     */
    private boolean passiveRender;
    /**
     * A passive render was refused because a dialog or an edit was active. It is replayed when the
     * window regains focus.
     */
    private boolean pendingPassiveRender;
    /**
     * Tag of the last focused tagged view. render and restoreFocus use it to focus the same item
     * again after rebuilding.
     */
    protected String focusKey = "";
    protected HomeStore store;
    /**
     * Tag to focus after an appearance change. It stays set until the view is found, and is
     * cleared by the home key or a home intent.
     */
    private String pendingAppearanceFocus;
    /**
     * Set by an OPEN_APPS intent extra. The app drawer opens once the catalog is non-empty and the
     * window has focus.
     */
    private boolean requestedApps;
    /**
     * Recreates the activity when "migration-applied" is written to the "home-v1" preferences,
     * unless the activity is already finishing or destroyed.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener migrationApplied =
            (preferences, key) -> {
                if (!"migration-applied".equals(key)) return;
                runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) recreate(); });
            };
    private BroadcastReceiver packages;
    /**
     * Reacts to ACTION_CLOSE_SYSTEM_DIALOGS only when the reason extra is "homekey" and a tracked
     * dialog is showing. It then drops the pending appearance focus and closes every tracked
     * dialog.
     */
    private final BroadcastReceiver homeKey = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (!"homekey".equals(intent.getStringExtra("reason"))
                    || !hasDialogs()) return;
            pendingAppearanceFocus = null;
            dismissDialogs();
        }
    };
    /**
     * Weak references in the order dialogs were tracked. The last live, showing entry is the top
     * dialog, and cleared references are pruned on the next scan.
     */
    private final List<WeakReference<Dialog>> dialogs = new ArrayList<>();
    /**
     * Weak keys, so a stored title never keeps a dismissed dialog alive.
     */
    private final Map<Dialog, CharSequence> menuTitles = new WeakHashMap<>();
    /**
     * Layout manager state per row tag, saved before each render and restored into newly built
     * rows, so a rebuilt row keeps its horizontal scroll.
     */
    private final Map<String, Parcelable> rowStates = new HashMap<>();
    /**
     * Nonce of the handover prompt already shown, so resuming again does not show the same prompt
     * twice.
     */
    private String shownNonce = "";

    /**
     * Points focus tracking at one tile, using the tag format "app:<row>:<component>". The attempt
     * count restarts, and removing any queued run first leaves at most one restoreAppFocus
     * pending.
     */
    private void retainAppFocus(String rowKey, String component) {
        pendingAppRow = rowKey;
        pendingAppComponent = component;
        appFocusAttempt = 0;
        focusKey = "app:" + rowKey + ":" + component;
        root.removeCallbacks(restoreAppFocus);
        root.postOnAnimation(restoreAppFocus);
    }
    /**
     * Builders add their views here: the section container while section() runs a build, otherwise
     * rows directly.
     */
    LinearLayout rowTarget() { return rowTarget == null ? rows : rowTarget; }

    /**
     * Non-null only during a section build; section() saves and restores it around the build.
     */
    private LinearLayout rowTarget;

    /**
     * The identity is prefixed with iconRevision, so a package change alters every signature.
     * Example: stored "2:Favorites…" against new "3:Favorites…" forces a rebuild. The only
     * exception is a passive render while that section holds focus, where the old view stays and
     * deferredSections is set.
     */
    void section(String key, String identity, Runnable build) {
        identity = iconRevision + ":" + identity;
        Section existing = sections.get(key);
        // Rebuilding a focused section would detach the focused view, so a passive render keeps it
        // until focus moves elsewhere.
        boolean preserve = passiveRender && existing != null
                && existing.view.hasFocus();
        if (existing == null || (!existing.signature.equals(identity) && !preserve)) {
            LinearLayout view = new LinearLayout(this);
            view.setOrientation(LinearLayout.VERTICAL);
            view.setTag("section:" + key);
            // The finally block restores the previous target, so a failing build does not leave
            // rowTarget pointing at a detached container.
            LinearLayout previous = rowTarget;
            rowTarget = view;
            try { build.run(); } finally { rowTarget = previous; }
            existing = new Section(identity, view);
            sections.put(key, existing);
        } else if (!existing.signature.equals(identity)) deferredSections = true;
        // Reused and rebuilt sections are appended alike. The order of section() calls becomes the
        // on-screen order.
        desiredSections.add(existing.view);
    }

    /**
     * Pairs a section's view with the signature it was built from.
     */
    private static final class Section {
        final String signature;
        final View view;
        Section(String signature, View view) { this.signature = signature; this.view = view; }
    }

    /**
     * Prunes cleared references, then returns true if any tracked dialog is still showing.
     */
    boolean hasDialogs() {
        dialogs.removeIf(reference -> reference.get() == null);
        for (WeakReference<Dialog> reference : dialogs) {
            Dialog dialog = reference.get();
            if (dialog != null && dialog.isShowing()) return true;
        }
        return false;
    }

    /**
     * While a dialog, an app move or a row edit is active, the render is only recorded as pending.
     * The passiveRender flag is reset in finally, even if render throws.
     */
    void renderPassive() {
        if (hasDialogs() || appEdit.active() || content != null && content.editingRow()) {
            pendingPassiveRender = true;
            return;
        }
        pendingPassiveRender = false;
        passiveRender = true;
        try { render(); } finally { passiveRender = false; }
    }

    boolean editingApps() { return appEdit.active(); }

    /**
     * Scans from the newest entry down and returns the first showing dialog other than except. It
     * returns null when none remains.
     */
    private Dialog topDialog(Dialog except) {
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i).get();
            if (dialog != null && dialog != except && dialog.isShowing()) return dialog;
        }
        return null;
    }

    /**
     * Registers the dialog and, when given, its menu title. Attaching its window recomputes which
     * dialog is on top. Detaching recomputes the top while ignoring the closing dialog, so the
     * dialog underneath becomes visible again.
     */
    void trackDialog(Dialog dialog, CharSequence title) {
        dialogs.removeIf(reference -> reference.get() == null);
        dialogs.add(new WeakReference<>(dialog));
        if (title != null) menuTitles.put(dialog, title);
        dialog.getWindow().getDecorView().addOnAttachStateChangeListener(
                new View.OnAttachStateChangeListener() {
                    @Override public void onViewAttachedToWindow(View view) {
                        setDialogLayers(topDialog(null), null);
                    }
                    @Override public void onViewDetachedFromWindow(View view) {
                        setDialogLayers(topDialog(dialog), dialog);
                    }
                });
    }

    /**
     * Makes the chosen dialog fully opaque and every other showing dialog invisible through window
     * alpha. The closing dialog is skipped, and attributes are written only when the alpha
     * actually changes.
     */
    private void setDialogLayers(Dialog visible, Dialog closing) {
        for (WeakReference<Dialog> reference : dialogs) {
            Dialog dialog = reference.get();
            if (dialog == null || dialog == closing || !dialog.isShowing()) continue;
            Window window = dialog.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            float alpha = dialog == visible ? 1f : 0f;
            if (params.alpha == alpha) continue;
            params.alpha = alpha;
            window.setAttributes(params);
        }
    }

    /**
     * Counts activity launches made through startActivityForResult. Activity.startActivity also
     * goes through that method, so activateMenu can tell whether an action opened another screen.
     */
    private int externalLaunches;

    @Override public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        super.startActivityForResult(intent, requestCode, options);
        externalLaunches++;
    }

    /**
     * Runs a menu item's action and then decides what to do with the menu that hosted it. A
     * launched activity leaves every menu as is. A new dialog with the same title replaces this
     * one, and focus moves to the same grid index in it. A different new dialog stays on top with
     * this one beneath. Otherwise this menu is dismissed.
     */
    void activateMenu(Dialog dialog, int index, Runnable action) {
        int launches = externalLaunches;
        action.run();
        // An activity was launched by the action; leave the menus as they are.
        if (launches != externalLaunches) return;
        Dialog appeared = topDialog(null);
        if (appeared != null && appeared != dialog) {
            CharSequence title = menuTitles.get(dialog);
            // A same-titled dialog means the action reopened this menu, for example with updated
            // items, so the old copy is dismissed.
            if (title != null && TextUtils.equals(title, menuTitles.get(appeared))) {
                dialog.dismiss();
                ViewGroup grid = appeared.getWindow().getDecorView()
                        .findViewWithTag("syvolix:menu-grid");
                // The index is checked against the new grid's child count, because the reopened
                // menu may have fewer items.
                if (grid != null && index < grid.getChildCount()) {
                    grid.post(() -> grid.getChildAt(index).requestFocus());
                }
            }
            return;
        }
        dialog.dismiss();
    }

    /**
     * Dismisses every live tracked dialog, then forgets all references, including ones that were
     * already cleared.
     */
    private void dismissDialogs() {
        for (WeakReference<Dialog> reference : dialogs) {
            Dialog dialog = reference.get();
            if (dialog != null) dialog.dismiss();
        }
        dialogs.clear();
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        // Swallows the remaining events of the key that ended a move. The UP event resets the
        // guard.
        if (consumedEditKey != 0 && key == consumedEditKey) {
            if (event.getAction() == KeyEvent.ACTION_UP) consumedEditKey = 0;
            return true;
        }
        // In move mode with no dialog showing, Center and Enter save the new position and Back
        // cancels it. Each is acted on at ACTION_DOWN.
        if (appEdit.active() && !hasDialogs()) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && (key == KeyEvent.KEYCODE_DPAD_CENTER
                    || key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_BACK)) {
                consumedEditKey = key;
                finishAppMove(key != KeyEvent.KEYCODE_BACK);
                return true;
            }
            // Left and Right shift the selected app one slot in the moving row. Both DOWN and UP
            // are consumed, so normal focus travel does not also run.
            if (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    RecyclerView row = root.findViewWithTag("app-row:" + appMoveRow);
                    if (row != null && row.getAdapter() instanceof AppRowAdapter) {
                        ((AppRowAdapter) row.getAdapter()).moveSelected(
                                key == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1);
                    }
                }
                return true;
            }
            // Moving an app is horizontal only.
            if (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN) {
                return true;
            }
        }
        // Vertical keys get custom focus search only outside move mode, row edits and dialogs, and
        // only when focus sits inside the home scroll.
        if ((key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN)
                && scroll != null && !appEdit.active()
                && (content == null || !content.editingRow())
                && !hasDialogs()) {
            View focus = getCurrentFocus();
            // Only cards and row icons (tags starting "row-icon:") use this search; other views
            // keep the default handling.
            boolean ownFocusSearch = focus instanceof Appearance.Card
                    || focus != null && focus.getTag() instanceof String
                    && ((String) focus.getTag()).startsWith("row-icon:");
            // Walks up the parent chain to confirm the focused view lies inside the scroll before
            // searching from it.
            for (View parent = focus; parent != null; ) {
                if (parent == scroll) {
                    if (ownFocusSearch) {
                        if (event.getAction() == KeyEvent.ACTION_UP) return true;
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            int direction = key == KeyEvent.KEYCODE_DPAD_DOWN
                                    ? View.FOCUS_DOWN : View.FOCUS_UP;
                            // Searches within the scroll. A null result falls through to default
                            // dispatch. A result equal to the current focus still consumes the key
                            // without refocusing.
                            View target = scroll.focusSearch(focus, direction);
                            if (target != null) {
                                if (target != focus) target.requestFocus(direction);
                                return true;
                            }
                        }
                    }
                    break;
                }
                parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * HomeLanguage.apply runs before super.onCreate.
     */
    @Override public void onCreate(Bundle saved) {
        HomeLanguage.apply(this);
        super.onCreate(saved);
        // When the device check fails, only a text view is shown and store stays null. onResume,
        // onNewIntent and onBackPressed test store before doing further work.
        if (!DeviceGuard.isTrusted(this)) {
            setContentView(Ui.text(this, "Acme Home: unsupported device", 24));
            return;
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        HomeDiagnostics.event(this, "home_created", -1L);
        store = new HomeStore(this);
        // Registered here and unregistered in onDestroy.
        getSharedPreferences("home-v1", MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(migrationApplied);
        boolean initialized = store.bool("initialized", false);
        whatsNew = new WhatsNew(this, initialized);
        // Update offers are allowed only with no dialog showing, no app move, no row edit, a
        // loaded catalog, and any handover window already expired.
        autoUpdates = new AutoUpdateCheck(this, () -> !hasDialogs() && !editingApps()
                && content != null && !content.editingRow() && !apps.isEmpty()
                && getSharedPreferences("handover", MODE_PRIVATE)
                .getLong("expires", 0) < System.currentTimeMillis());
        // root hosts the whole layout; the tag lookups for focus and rows all search from it.
        root = new FrameLayout(this);
        root.setBackgroundColor(0xff202124);
        setContentView(root);

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(Ui.dp(this, 42), Ui.dp(this, 22), 0, 0);
        root.addView(column, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // With exactly three children (weather, action strip, clock), clock and buttons are
        // measured at natural width and weather gets the rest. Example: total 1000 px, clock 100,
        // margin 8 gives 892 available; buttons 300 give weather 592. Weather never gets less than
        // min(180 dp, 297).
        top = new LinearLayout(this) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                // Keep navigation on the right, then give weather every spare pixel.
                if (weather != null && weather.getVisibility() != View.GONE
                        && getChildCount() == 3) {
                    int total = MeasureSpec.getSize(widthSpec);
                    View clock = getChildAt(2);
                    clock.measure(MeasureSpec.UNSPECIFIED, heightSpec);
                    headerActions.measure(MeasureSpec.UNSPECIFIED, heightSpec);
                    LinearLayout.LayoutParams weatherParams =
                            (LinearLayout.LayoutParams) weather.getLayoutParams();
                    int available = Math.max(0, total - clock.getMeasuredWidth()
                            - weatherParams.rightMargin);
                    int minimum = Math.min(Ui.dp(getContext(), 180), available / 3);
                    weatherParams.width = Math.max(minimum,
                            available - headerActions.getMeasuredWidth());
                }
                super.onMeasure(widthSpec, heightSpec);
            }
        };
        top.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 52));
        topParams.rightMargin = Ui.dp(this, 32);
        column.addView(top, topParams);
        weather = new WeatherView(this);
        LinearLayout.LayoutParams weatherParams = new LinearLayout.LayoutParams(0,
                Ui.dp(this, 48));
        weatherParams.rightMargin = Ui.dp(this, 8);
        top.addView(weather, weatherParams);
        // The buttons sit in a non-focusable horizontal scroller that takes the remaining weight,
        // so a long row of actions scrolls instead of squeezing the header.
        HorizontalScrollView actionScroll = new HorizontalScrollView(this);
        actionScroll.setHorizontalScrollBarEnabled(false);
        actionScroll.setFocusable(false);
        actionScroll.setFillViewport(true);
        actionScroll.setClipToPadding(false);
        headerActions = new LinearLayout(this);
        headerActions.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        actionScroll.addView(headerActions,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
        top.addView(actionScroll, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        // Actions are only registered here. rebuildHeader, called at the end of onCreate, turns
        // them into buttons.
        addTop(getString(R.string.control), () -> startActivity(new Intent(this,
                info.syvolix.g2modifier.MainActivity.class)));
        addTop(getString(R.string.all_apps), () -> AppDrawer.show(this));
        addTop(getString(R.string.settings), this::settings);
        TextClock clock = new TextClock(this);
        clock.setFormat24Hour("HH:mm");
        clock.setTextColor(Color.WHITE);
        clock.setTextSize(22f);
        clock.setPadding(20, 0, 0, 0);
        top.addView(clock);

        // The row container goes inside HomeMotion.HomeScroll. Several methods cast scroll back to
        // that type.
        scroll = new HomeMotion.HomeScroll(this);
        rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        rows.setPadding(0, 16, 0, 60);
        scroll.setClipChildren(false);
        column.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        scroll.addView(rows);

        // Any package change bumps iconRevision and marks the catalog dirty, so the next render
        // rebuilds every section. With a package URI, that package's cached artwork is dropped on
        // worker before reload runs back on the main thread.
        packages = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                iconRevision++;
                catalogDirty = true;
                if (intent.getData() == null) { reload(); return; }
                String packageName = intent.getData().getSchemeSpecificPart();
                // Drop the package's cached artwork off the main thread, then reload.
                worker.execute(() -> {
                    ImageCache.get(MainActivity.this).invalidatePackage(packageName);
                    handler.post(() -> reload());
                });
            }
        };
        // Package add, remove and change broadcasts arrive with a package: data URI, so the filter
        // needs that scheme.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addDataScheme("package");
        registerReceiver(packages, filter);
        IntentFilter closeDialogsFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // From API 33, the receiver is registered with the RECEIVER_NOT_EXPORTED flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(homeKey, closeDialogsFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(homeKey, closeDialogsFilter);
        }
        // Track the focused tag and apply sections deferred while they held focus.
        root.getViewTreeObserver().addOnGlobalFocusChangeListener((oldFocus, newFocus) -> {
            // Untagged or non-string-tagged views leave focusKey unchanged.
            if (newFocus != null && newFocus.getTag() instanceof String) {
                focusKey = (String) newFocus.getTag();
            }
            // A section that held focus during a passive render was left stale. Once focus moves,
            // another passive render applies it, unless an app move is active.
            if (deferredSections) handler.post(() -> {
                if (!isDestroyed() && !editingApps()) renderPassive();
            });
        });
        // Logs the time to the first frame with apps and rows, once.
        root.getViewTreeObserver().addOnDrawListener(() -> {
            if (startupDrawLogged || apps.isEmpty() || rows.getChildCount() <= 0) return;
            startupDrawLogged = true;
            Log.i("TZHomeStartup", "first apps draw ms="
                    + (SystemClock.elapsedRealtime() - startupAt)
                    + " uptime=" + SystemClock.elapsedRealtime());
        });
        // content and usbHeader must exist before rebuildHeader, which binds usbHeader into the
        // strip.
        this.content = new HomeContent(this);
        usbHeader = new UsbHeader(this);
        rebuildHeader();
    }

    /**
     * Only records the action. The header shows it after the next rebuildHeader.
     */
    protected void addTop(String label, Runnable action) {
        headerLabels.add(label);
        headerCallbacks.add(action);
    }

    /**
     * Appearance setting 7 equal to 1 selects compact mode: one gear button that opens headerMenu
     * on click and settings on long press. Otherwise there is one button per label, tagged
     * "top:"+label. Header height is max(52, button height + 10) dp.
     */
    private void rebuildHeader() {
        headerActions.removeAllViews();
        if (Appearance.get(this, 7) == 1) {
            Button compact = Ui.button(this, "⚙", this::headerMenu);
            compact.setTag("top:compact");
            compact.setContentDescription(getString(R.string.appearance_quick_menu));
            compact.setOnLongClickListener(view -> {
                settings();
                return true;
            });
            headerActions.addView(compact, new LinearLayout.LayoutParams(
                    Ui.dp(this, Appearance.size(this, 52, 2)),
                    Ui.dp(this, Appearance.size(this, 42, 2))));
        } else {
            for (int i = 0; i < headerLabels.size(); i++) {
                Button button = Ui.button(this, headerLabels.get(i), headerCallbacks.get(i));
                button.setTag("top:" + headerLabels.get(i));
                // Setting 2 indexes the scale array, so it must be 0, 1 or 2: 0.85, 1 or 1.15
                // times 14 sp.
                int scale = Appearance.get(this, 2);
                button.setTextSize(14f * new float[] { .85f, 1f, 1.15f }[scale]);
                button.setPadding(Ui.dp(this, Appearance.size(this, 10, 2)),
                        6, Ui.dp(this, Appearance.size(this, 10, 2)), 6);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        Ui.dp(this, Appearance.size(this, 42, 2)));
                params.setMargins(8, 0, 0, 0);
                headerActions.addView(button, params);
            }
        }
        // The USB item is bound after the buttons are rebuilt.
        usbHeader.bind(headerActions);
        // Example: a button height of 50 dp gives a 60 dp header; 42 dp stays at the 52 dp
        // minimum.
        top.getLayoutParams().height = Ui.dp(this,
                Math.max(52, Appearance.size(this, 42, 2) + 10));
        top.requestLayout();
    }

    /**
     * Lists the same header labels; a chosen index runs the callback at that same index.
     */
    void headerMenu() {
        new StableDialog(this).icons(6, 17, 6, 18, 7, 18)
                .setTitle(R.string.appearance_quick_menu)
                .setItems(headerLabels.toArray(new String[0]),
                        (dialog, index) -> headerCallbacks.get(index).run()).show();
    }

    /**
     * Rebuilds header and rows with the new appearance, then restores focus by tag on the next
     * loop pass.
     */
    void applyAppearance() {
        View focused = root.findFocus();
        String rememberedFocus = focused != null && focused.getTag() instanceof String
                ? (String) focused.getTag() : focusKey;
        rebuildHeader();
        // Switching compact mode removes the focused header button, so focus falls back to the
        // gear or to the Settings button.
        if (rememberedFocus.startsWith("top:")
                && root.findViewWithTag(rememberedFocus) == null) {
            rememberedFocus = Appearance.get(this, 7) == 1 ? "top:compact"
                    : "top:" + getString(R.string.settings);
        }
        focusKey = rememberedFocus;
        pendingAppearanceFocus = rememberedFocus;
        render();
        root.post(this::restoreAppearanceFocus);
    }

    private void restoreAppearanceFocus() {
        // Also serves a pending open-apps request once the catalog exists and the window has
        // focus.
        if (requestedApps && hasWindowFocus() && !apps.isEmpty()) {
            requestedApps = false;
            dismissDialogs();
            AppDrawer.show(this);
        }
        // The pending tag is kept until its view is found. A later window-focus gain retries.
        if (pendingAppearanceFocus == null || !hasWindowFocus()) return;
        View restored = root.findViewWithTag(pendingAppearanceFocus);
        if (restored != null) {
            restored.requestFocus();
            focusKey = pendingAppearanceFocus;
            pendingAppearanceFocus = null;
        }
    }

    /**
     * Handles the OPEN_APPS extra at most once per intent, because the extra is removed before
     * anything else.
     */
    private void consumeAppsRequest() {
        Intent intent = getIntent();
        if (intent == null || !intent.getBooleanExtra("info.syvolix.home.OPEN_APPS", false)) {
            return;
        }
        intent.removeExtra("info.syvolix.home.OPEN_APPS");
        SharedPreferences handover = getSharedPreferences("handover", MODE_PRIVATE);
        // While an unconfirmed, unexpired handover nonce exists, the request is ignored so the
        // confirmation prompt stays in front.
        if (!handover.getString("nonce", "").isEmpty() && !handover.getBoolean("confirmed", false)
                && System.currentTimeMillis() < handover.getLong("expires", 0)) return;
        requestedApps = true;
        dismissDialogs();
    }

    @Override protected void onResume() {
        super.onResume();
        CompanionService.resumeEnabled(this);
        consumeAppsRequest();
        // store is null only when onCreate stopped at the device check.
        if (store == null) return;
        usbHeader.start();
        HomeUpdateRecovery.restoreIfNeeded(this);
        // The overlay service starts only when control mode is activated and overlay permission is
        // granted. A failure to start is logged, not thrown.
        if (getSharedPreferences("home-control", MODE_PRIVATE)
                .getBoolean("activated", false) && Settings.canDrawOverlays(this)) {
            try {
                startForegroundService(new Intent(this, InfoOverlayService.class));
            } catch (RuntimeException startupFailure) {
                Log.w(TAG, "Modifier service unavailable", startupFailure);
            }
        }
        // Every resume reloads the catalog. On the first non-empty result, reload also loads
        // content after 300 ms.
        reload();
        // Content is loaded directly here only once apps are already known.
        if (!apps.isEmpty()) content.load();
        content.resumeBackdrop();
        showHandover();
        // Skipped while the drawer is about to open.
        if (!requestedApps) whatsNew.start();
        if (weather != null) weather.start();
        if (autoUpdates != null) autoUpdates.resume();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        consumeAppsRequest();
        // A HOME intent while already running resets the screen: offers, dialogs, moves and row
        // edits are cancelled, the scroll returns to the top, and focus goes to the header's
        // action strip.
        if (Intent.ACTION_MAIN.equals(intent.getAction())
                && intent.hasCategory(Intent.CATEGORY_HOME)
                && store != null) {
            if (autoUpdates != null) autoUpdates.dismissOffer();
            pendingAppearanceFocus = null;
            favoriteOriginRow = null;
            dismissDialogs();
            if (appEdit.active()) finishAppMove(false);
            if (content != null) content.cancelRowEdit();
            // Invalidates layout callbacks queued by earlier renders, so they cannot move focus
            // away from the header.
            renderRevision++;
            ((HomeMotion.HomeScroll) scroll).toTop(true);
            if (top.getChildCount() > 1) top.getChildAt(1).requestFocus();
        }
        if (store != null) showHandover();
    }

    /**
     * Shows the keep-home prompt once per nonce, while that nonce is unconfirmed and unexpired.
     */
    private void showHandover() {
        SharedPreferences handover = getSharedPreferences("handover", MODE_PRIVATE);
        String nonce = handover.getString("nonce", "");
        if (nonce.isEmpty() || nonce.equals(shownNonce)
                || handover.getBoolean("confirmed", false)
                || System.currentTimeMillis() >= handover.getLong("expires", 0)) return;
        shownNonce = nonce;
        clearPreview();
        // Any preview is cleared before the prompt appears.
        AlertDialog dialog = new StableDialog(this)
                .setTitle(R.string.confirm_home)
                .setMessage(R.string.confirm_home_message)
                .setPositiveButton(R.string.keep_home, (ignored, which) -> {
                    // Rechecked at click time, because the prompt can outlive the expiry or a
                    // newer nonce. commit writes synchronously.
                    if (nonce.equals(handover.getString("nonce", ""))
                            && System.currentTimeMillis()
                            < handover.getLong("expires", 0)) {
                        handover.edit().putBoolean("confirmed", true).commit();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        // Keeps the screen on while the prompt is shown.
        if (dialog.getWindow() != null) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Starts an asynchronous catalog load; only the newest load's result is applied on the main
     * thread.
     */
    protected void reload() {
        if (isDestroyed() || isFinishing()) return;
        final int expected = ++generation;
        catalogWorker.execute(() -> {
            List<AppCatalog.AppEntry> loaded = AppCatalog.load(this);
            handler.post(() -> {
                if (expected != generation || isDestroyed()) return;
                boolean initialLoad = apps.isEmpty();
                // An identical signature skips rendering, unless a package change marked the
                // catalog dirty or no sections exist yet.
                boolean unchanged = AppCatalog.signature(apps)
                        .equals(AppCatalog.signature(loaded));
                apps = loaded;
                if (initialLoad) Log.i("TZHomeStartup", "catalog ready ms="
                        + (SystemClock.elapsedRealtime() - startupAt));
                if (!unchanged || catalogDirty || sections.isEmpty()) {
                    catalogDirty = false;
                    renderPassive();
                }
                // The first catalog load notifies content and loads it 300 ms later, if the
                // activity still exists.
                if (initialLoad && content != null) handler.postDelayed(() -> {
                    if (isDestroyed()) return;
                    content.catalogReady();
                    content.load();
                }, 300);
                // A drawer request that arrived before the catalog is served here, once apps are
                // present.
                if (requestedApps && hasWindowFocus()) {
                    requestedApps = false;
                    dismissDialogs();
                    AppDrawer.show(this);
                }
            });
        });
    }

    /**
     * Incremented by each render, by onBackPressed and by home intents. Layout callbacks compare
     * against it and stop when a newer value exists.
     */
    private int renderRevision;
    private boolean catalogDirty;
    /**
     * Mixed into every section signature, so bumping it forces all sections to rebuild.
     */
    private int iconRevision;

    /**
     * Builds the desired sections, syncs rows to them while keeping reused views attached, and
     * restores row scroll states. After the next layout it restores focus and scroll position.
     */
    protected void render() {
        final int renderAttempt = ++renderRevision;
        // Captured before rebuilding, so the same vertical position can be restored afterwards.
        int scrollPosition = scroll.getScrollY();
        View priorFocus = root.findFocus();
        String focusedTag = priorFocus != null && priorFocus.getTag() instanceof String
                ? (String) priorFocus.getTag() : focusKey;
        // A passive render keeps whatever is focused now; a full render returns to focusKey.
        final String requestedFocus = passiveRender ? focusedTag : focusKey;
        String returnRow = favoriteOriginRow;
        int returnIndex = favoriteOriginIndex;
        favoriteOriginRow = null;
        // Rows present before this render. Only rows built now get a saved scroll state restored.
        Set<View> before = new HashSet<>(recyclers(rows));
        desiredSections = new ArrayList<>();
        deferredSections = false;
        // A full render empties the cache, so every section is rebuilt.
        if (!passiveRender) sections.clear();
        for (View row : recyclers(rows)) {
            if (row instanceof RecyclerView && row.getTag() instanceof String) {
                rowStates.put((String) row.getTag(),
                        ((RecyclerView) row).getLayoutManager().onSaveInstanceState());
            }
        }
        List<String> components = new ArrayList<>();
        for (AppCatalog.AppEntry app : apps) components.add(app.component);
        List<String> appOrder = OrderPolicy.reconcile(store.list("apps"), components);
        // On first initialization with a non-empty catalog, FavoriteDefaults seeds the favorites
        // list, the list is saved, and the initialized flag is set.
        if (!store.bool("initialized", false) && !components.isEmpty()) {
            // Seed the favorites on first activation.
            List<String> seeded = FavoriteDefaults.initial(store.list("apps"), components);
            store.saveList("apps", seeded);
            appOrder = OrderPolicy.reconcile(seeded, components);
            store.bool("initialized", true, true);
        }
        // Brings the working move order in line with the current catalog, for example after an app
        // was uninstalled mid-move.
        if (appEdit.active()) appEdit.reconcile(appMoveRow.equals("apps")
                ? appOrder : components);
        OrderPolicy.complete(store.list("all-app-order"), components);
        if (appEdit.active()) {
            if (appMoveRow.equals("apps")) appOrder = appEdit.order();
            else appEdit.order();
        }
        // The search query filters the favorites here and in every other app row.
        String query = content == null ? "" : content.query();
        // The favorites section exists only when the reconciled favorites order is non-empty.
        if (!appOrder.isEmpty())
            appRow(getString(R.string.favorites), orderedApps(appOrder, query), "apps");
        renderExtra();
        // Cached sections not requested this time are dropped.
        sections.entrySet().removeIf(entry -> !desiredSections.contains(entry.getValue().view));
        // Unwanted children are removed from the end backwards, so indexes still to be visited
        // stay valid.
        for (int index = rows.getChildCount() - 1; index >= 0; index--) {
            if (!desiredSections.contains(rows.getChildAt(index))) rows.removeViewAt(index);
        }
        // Each desired view ends up at its index. Views already in place are not touched and keep
        // focus; misplaced ones are removed and reinserted.
        for (int index = 0; index < desiredSections.size(); index++) {
            View section = desiredSections.get(index);
            if (index >= rows.getChildCount() || rows.getChildAt(index) != section) {
                if (section.getParent() == rows) rows.removeView(section);
                rows.addView(section, index);
            }
        }
        for (View row : recyclers(rows)) {
            if (row instanceof RecyclerView && !before.contains(row)
                    && rowStates.containsKey(row.getTag())) {
                ((RecyclerView) row).getLayoutManager()
                        .onRestoreInstanceState(rowStates.get(row.getTag()));
            }
        }
        // Keeps the selected app on screen in the row being moved.
        if (appEdit.active()) {
            RecyclerView moving = root.findViewWithTag("app-row:" + appMoveRow);
            if (moving != null) moving.scrollToPosition(appEdit.order()
                    .indexOf(appEdit.selected()));
        }
        // A one-shot listener that runs after the next layout. A newer render makes it a no-op.
        rows.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                rows.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            if (renderAttempt != renderRevision) return;
            // The order of precedence is: return to the favorite origin, then the pending app
            // tile, then keep focus that survived the render, and only then restore focusKey.
            if (returnRow != null && hasWindowFocus()) {
                focusFavoriteOrigin(returnRow, returnIndex);
                return;
            }
            if (!pendingAppComponent.isEmpty()) { restoreAppFocus.run(); return; }
            if (priorFocus != null && priorFocus.isAttachedToWindow()
                    && priorFocus.hasFocus()) return;
            // Leave focus alone while the window is not focused.
            if (!hasWindowFocus()) return;
            focusKey = requestedFocus;
            restoreFocus();
            View target = root.findViewWithTag(requestedFocus);
            // Tile, row-move and saved-content targets are scrolled into view. Any other target
            // restores the previous scroll position.
            if ((requestedFocus.startsWith("row-move:")
                    || requestedFocus.startsWith("app:")
                    || requestedFocus.startsWith("content:saved:")) && target != null) {
                target.requestRectangleOnScreen(new Rect(0, 0, target.getWidth(),
                        target.getHeight()), true);
            } else {
                scroll.scrollTo(0, scrollPosition);
            }
            }
        });
    }

    /**
     * Depth-first search for RecyclerViews. It does not descend into a RecyclerView's own
     * children.
     */
    private List<View> recyclers(ViewGroup parent) {
        List<View> found = new ArrayList<>();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof RecyclerView) found.add(child);
            else if (child instanceof ViewGroup) found.addAll(recyclers((ViewGroup) child));
        }
        return found;
    }

    /**
     * Sections beyond favorites come from HomeContent, when it exists.
     */
    protected void renderExtra() { if (content != null) content.render(); }

    /** Renders, then animates the rows from their previous positions. */
    void renderRowsAnimated() {
        // Row positions are captured before render, so HomeMotion can animate rows from their old
        // places.
        Map<String, Float> positions = HomeMotion.captureRows(rows);
        render();
        HomeMotion.animateRows(rows, positions);
    }

    /** Reorders the existing row sections without rebuilding them. */
    void reorderChannelRows(List<String> rowIds, String movedId) {
        // Gathers the listed rows currently attached under rows, in rowIds order. Tags are
        // "section:apps:all-app-order" for the all-apps row and "section:channel:<id>" otherwise.
        List<View> cached = new ArrayList<>();
        for (String id : rowIds) {
            View cachedRow = rows.findViewWithTag("section:"
                    + (id.equals("all-app-order") ? "apps:" : "channel:") + id);
            if (cachedRow != null && cachedRow.getParent() == rows) cached.add(cachedRow);
        }
        Set<View> cachedRows = new HashSet<>(cached);
        List<View> target = new ArrayList<>();
        int cachedCursor = 0;
        // Slots held by listed rows are refilled in rowIds order; other rows keep their slots.
        // Example: children [A,X,B,C] with rowIds [C,A,B] give the target [C,X,A,B].
        for (int index = 0; index < rows.getChildCount(); index++) {
            View current = rows.getChildAt(index);
            target.add(cachedRows.contains(current) ? cached.get(cachedCursor++) : current);
        }
        // Returns early when the target equals the current order, so nothing is animated.
        boolean changed = false;
        for (int index = 0; index < target.size(); index++) {
            if (rows.getChildAt(index) != target.get(index)) changed = true;
        }
        if (!changed) return;

        View moved = rows.findViewWithTag("section:"
                + (movedId.equals("all-app-order") ? "apps:" : "channel:") + movedId);
        HomeMotion.HomeScroll homeScroll = (HomeMotion.HomeScroll) scroll;
        // The reorder is bracketed by beginRowReorder and animateRowReorder, with positions
        // captured and running animations cancelled in between.
        homeScroll.beginRowReorder();
        Map<String, Float> from = HomeMotion.captureRows(rows);
        for (int index = 0; index < rows.getChildCount(); index++) {
            rows.getChildAt(index).animate().cancel();
        }
        // Bring each section into its target slot; the moved row stays in place
        // while the rows around it are shifted.
        for (int index = 0; index < target.size(); index++) {
            View intended = target.get(index);
            while (rows.getChildAt(index) != intended) {
                // When the moved row is due at this slot, the view blocking the slot is moved to
                // the moved row's index instead. The moved row is never detached, which keeps its
                // focus.
                if (intended == moved) {
                    int destination = rows.indexOfChild(moved);
                    View pushed = rows.getChildAt(index);
                    rows.removeViewAt(index);
                    rows.addView(pushed, destination);
                } else {
                    rows.removeView(intended);
                    rows.addView(intended, index);
                }
            }
        }
        homeScroll.animateRowReorder(rows, from, moved);
    }

    /**
     * Focuses the view tagged focusKey, if any; it does nothing when the key is empty or no view
     * has that tag.
     */
    protected void restoreFocus() {
        if (!focusKey.isEmpty()) {
            View target = root.findViewWithTag(focusKey);
            if (target != null) target.requestFocus();
        }
    }

    /**
     * Output follows the order list. Components that no longer match any app drop out. The query
     * is a case-insensitive substring match on labels. Example: query "Tu" keeps "YouTube".
     */
    private List<AppCatalog.AppEntry> orderedApps(List<String> order, String query) {
        List<AppCatalog.AppEntry> result = new ArrayList<>();
        for (String component : order) {
            for (AppCatalog.AppEntry app : apps) {
                if (!app.component.equals(component)) continue;
                if (!query.isEmpty() && !app.label.toLowerCase(Locale.ROOT)
                        .contains(query.toLowerCase(Locale.ROOT))) continue;
                result.add(app);
            }
        }
        return result;
    }

    /**
     * Scrolls the row to its start and focuses the first tile after the scroll has been laid out.
     */
    void focusAppRow(String key) {
        RecyclerView recycler = root.findViewWithTag("app-row:" + key);
        if (recycler == null) return;
        recycler.scrollToPosition(0);
        recycler.post(() -> {
            View first = recycler.getLayoutManager().findViewByPosition(0);
            if (first != null) {
                first.requestFocus();
                first.requestRectangleOnScreen(new Rect(0, 0, first.getWidth(),
                        first.getHeight()), true);
            }
        });
    }

    /**
     * The all-apps row uses the completed stored order, or the working order while that row is
     * being moved. Its title comes from the store, with the default name as fallback.
     */
    void allAppsSection() {
        List<String> components = new ArrayList<>();
        for (AppCatalog.AppEntry app : apps) components.add(app.component);
        List<String> allOrder = OrderPolicy.complete(store.list("all-app-order"),
                components);
        if (appEdit.active() && appMoveRow.equals("all-app-order"))
            allOrder = appEdit.order();
        appRow(store.text("title:all-app-order", getString(R.string.all_apps)),
                orderedApps(allOrder, content.query()), "all-app-order");
    }

    /**
     * The signature joins the title with the entry signature, so a renamed row or a changed list
     * rebuilds the section.
     */
    protected void appRow(String title, List<AppCatalog.AppEntry> entries, String key) {
        section("apps:" + key, title + AppCatalog.signature(entries),
                () -> buildAppRow(title, entries, key));
    }

    /**
     * Builds a title and a horizontal tile row for one app list. The all-apps row also gets row
     * controls to its left.
     */
    private void buildAppRow(String title, List<AppCatalog.AppEntry> entries, String key) {
        rowTitle(title, key.equals("all-app-order")
                ? () -> content.rowMenu(title, key) : null);
        RecyclerView recycler = new ChannelRecyclerView(this);
        recycler.setTag("app-row:" + key);
        recycler.setLayoutManager(HomeMotion.rowLayout(this));
        HomeMotion.configure(recycler);
        recycler.setClipToPadding(false);
        // The all-apps row has controls and only 8 px of left padding. Other rows also include the
        // channel gutter.
        boolean sharedEdge = key.equals("all-app-order");
        recycler.setPadding(sharedEdge ? 8 : Ui.dp(this,
                Appearance.channelGutter(this)) + 8, 8, 8, 8);
        ChannelRowControls controls = sharedEdge ? content.controls(title, key,
                getDrawable(android.R.drawable.ic_dialog_dialer)) : null;
        // Stable ids come from each entry's initial index, keyed by component. The ids follow
        // their apps as entries are reordered, so move animations track the right tiles.
        recycler.setAdapter(new AppRowAdapter() {
            // Stable ids keyed by component, taken from the initial order.
            final Map<String, Long> stable = new HashMap<>();
            {
                setHasStableIds(true);
                for (int index = 0; index < entries.size(); index++) {
                    stable.put(entries.get(index).component, (long) index);
                }
            }
            @Override public long getItemId(int position) {
                return stable.get(entries.get(position).component);
            }
            // Moves the selected app one slot within the displayed list. The change is applied to
            // the full order by the difference in full-order indexes. Example: neighbours at
            // display 2 and 3 with full indexes 5 and 7 give move(+2).
            @Override void moveSelected(int direction) {
                String selected = appEdit.selected();
                int position = 0;
                while (position < entries.size()
                        && !entries.get(position).component.equals(selected)) position++;
                // Nothing happens when the selected app is not in this row, for example when the
                // query filtered it out.
                if (position == entries.size()) return;
                // Focus retention is requested before the edge check, so even a blocked move at
                // either end keeps focus on the selected tile.
                retainAppFocus(key, selected);
                int target = position + direction;
                if (target < 0 || target >= entries.size()) return;
                LinearLayoutManager layout = (LinearLayoutManager) recycler.getLayoutManager();
                recycler.stopScroll();
                // The first visible item and its offset are recorded, so the row can be restored
                // exactly after the move.
                int first = layout.findFirstVisibleItemPosition();
                View firstView = layout.findViewByPosition(first);
                int firstOffset = firstView == null ? 0
                        : layout.getDecoratedLeft(firstView) - recycler.getPaddingLeft();
                int visibleFirst = layout.findFirstCompletelyVisibleItemPosition();
                int visibleLast = layout.findLastCompletelyVisibleItemPosition();
                List<String> order = appEdit.order();
                // Indexes come from the full order, because entries may be a filtered subset.
                appEdit.move(order.indexOf(entries.get(target).component)
                        - order.indexOf(selected));
                entries.add(target, entries.remove(position));
                notifyItemMoved(position, target);
                // Keep the row still when the target is fully visible.
                if (firstView == null || target < visibleFirst || target > visibleLast) {
                    layout.scrollToPosition(target);
                } else {
                    layout.scrollToPositionWithOffset(first, firstOffset);
                }
            }
            // Creates a focusable card with artwork and a single-line label. Sizes come from
            // Appearance settings.
            @Override public AppHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                LinearLayout tile = new Appearance.Card(MainActivity.this);
                tile.setOrientation(LinearLayout.VERTICAL);
                tile.setFocusable(true);
                tile.setPadding(0, 0, 0, 0);
                Appearance.paint(tile, false, false);
                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                        Ui.dp(MainActivity.this, Appearance.size(MainActivity.this, 144, 0)),
                        Ui.dp(MainActivity.this, Appearance.cardHeight(MainActivity.this, 104, 0)));
                params.setMargins(0, 0, Ui.dp(MainActivity.this, 12), 0);
                tile.setLayoutParams(params);
                ImageView artwork = new ImageView(MainActivity.this);
                artwork.setScaleType(ImageView.ScaleType.FIT_CENTER);
                tile.addView(artwork, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
                TextView appLabel = Ui.text(MainActivity.this, "", 13);
                // Label padding depends on Appearance setting 3, and setting 11 hides the label
                // when non-zero.
                if (Appearance.get(MainActivity.this, 3) == 2) appLabel.setPadding(
                        Ui.dp(MainActivity.this, 10), 0, Ui.dp(MainActivity.this, 10),
                        Ui.dp(MainActivity.this, 3));
                else appLabel.setPadding(Ui.dp(MainActivity.this, 6), 0,
                        Ui.dp(MainActivity.this, 6), 0);
                appLabel.setSingleLine(true);
                appLabel.setEllipsize(TextUtils.TruncateAt.END);
                appLabel.setVisibility(Appearance.get(MainActivity.this, 11) != 0
                        ? View.GONE : View.VISIBLE);
                tile.addView(appLabel);
                return new AppHolder(tile, artwork, appLabel);
            }
            // selected is fixed at bind time. After a move, render's rebind refreshes the arrow
            // marker and the click behaviour.
            @Override public void onBindViewHolder(AppHolder holder, int position) {
                AppCatalog.AppEntry app = entries.get(position);
                String focusKey = "app:" + key + ":" + app.component;
                boolean selected = appEdit.active() && appMoveRow.equals(key)
                        && appEdit.selected().equals(app.component);
                holder.bindArtwork(app.image, 0);
                holder.text.setText((selected ? "↔ " : "") + app.label);
                holder.itemView.setTag(focusKey);
                holder.itemView.setContentDescription(app.label);
                // Clicking the selected tile during a move saves the move; otherwise the click
                // opens the app.
                holder.itemView.setOnClickListener(ignored -> {
                    if (selected) finishAppMove(true); else openApp(app.component);
                });
                // Long press opens the app menu only outside move mode, but is consumed either
                // way.
                holder.itemView.setOnLongClickListener(ignored -> {
                    if (!appEdit.active()) appMenu(app, key);
                    return true;
                });
                // Stop focus at the row's right end; the first item leads left to
                // the row controls when there are any.
                holder.itemView.setOnKeyListener((view, code, event) -> {
                    // Only DOWN events are handled. The moving tile's keys are left to
                    // dispatchKeyEvent.
                    if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                    if (!selected) {
                        int boundPosition = holder.getBindingAdapterPosition();
                        if (code == KeyEvent.KEYCODE_DPAD_RIGHT
                                && boundPosition == entries.size() - 1) return true;
                        // Left on the first tile jumps to the row controls on the first press
                        // only. Repeats are consumed, so holding Left does not bounce focus
                        // around.
                        if (controls != null && code == KeyEvent.KEYCODE_DPAD_LEFT
                                && boundPosition == 0) {
                            if (event.getRepeatCount() == 0) controls.icon.requestFocus();
                            return true;
                        }
                        if (controls == null && code == KeyEvent.KEYCODE_DPAD_RIGHT
                                && boundPosition == entries.size() - 1) return true;
                    }
                    return false;
                });
                // Painted with the current focus state now, since a recycled view may already hold
                // focus.
                Appearance.paint(holder.itemView, holder.itemView.hasFocus(), selected);
                // Focus repaints the card, runs the focus motion, and updates the activity's
                // focusKey to this tile.
                holder.itemView.setOnFocusChangeListener((view, focused) -> {
                    Appearance.paint(view, focused, selected);
                    HomeMotion.focus(view, focused);
                    if (focused) MainActivity.this.focusKey = focusKey;
                });
            }
            @Override public int getItemCount() { return entries.size(); }
        });
        // Rows without controls are added directly. The all-apps row is wrapped with its controls
        // in a horizontal container.
        if (controls == null) {
            rowTarget().addView(recycler, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    Ui.dp(this, Appearance.rowHeight(this, 104, 0))));
        } else {
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(controls);
            row.addView(recycler, new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            rowTarget().addView(row, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    Ui.dp(this, Appearance.rowHeight(this, 104, 0))));
        }
    }

    /**
     * Starts a move in the given row from the stored order, focuses the chosen tile, and
     * re-renders so the selected marker appears.
     */
    void beginAppMove(String rowKey, String component) {
        List<String> components = new ArrayList<>();
        for (AppCatalog.AppEntry app : apps) components.add(app.component);
        List<String> order = rowKey.equals("apps")
                ? OrderPolicy.reconcile(store.list("apps"), components)
                : OrderPolicy.complete(store.list("all-app-order"), components);
        appMoveRow = rowKey;
        appEdit.begin(component, order);
        retainAppFocus(rowKey, component);
        Toast.makeText(this, R.string.move_app_hint, Toast.LENGTH_LONG).show();
        render();
    }

    /**
     * The selection is read before confirm or cancel, and appMoveRow is cleared only after
     * retainAppFocus has used it. Saving writes the order under the row's key.
     */
    void finishAppMove(boolean save) {
        // The selection and row key are read before anything is cleared.
        String selected = appEdit.selected();
        // Saving writes the confirmed order under the row key, "apps" or "all-app-order".
        if (save) store.saveList(appMoveRow, appEdit.confirm());
        else appEdit.cancel();
        retainAppFocus(appMoveRow, selected);
        appMoveRow = "";
        // Content is told to consume whatever it had pending, then reloaded after the re-render.
        if (content != null) content.consumePending();
        render();
        if (content != null) content.load();
    }

    /**
     * Adds a row title. A clickable title stays out of D-pad focus.
     */
    protected void rowTitle(String title, Runnable action) {
        TextView header = Ui.text(this, title, 19);
        header.setPadding(8, 18, 0, 6);
        if (action != null) {
            header.setOnClickListener(ignored -> action.run());
            header.setFocusable(false);
        }
        rowTarget().addView(header);
    }

    protected void appMenu(AppCatalog.AppEntry app, String row) { appMenu(app, row, null); }

    /**
     * Without afterHide, the menu is Favorite, Move and App info. With it, Move is omitted, so
     * which == 1 falls through to App info.
     */
    protected void appMenu(AppCatalog.AppEntry app, String row, Runnable afterHide) {
        boolean showMove = afterHide == null;
        String favoriteTitle = getString(store.list("apps").contains(app.component)
                ? R.string.remove_favorite : R.string.add_favorite);
        AlertDialog.Builder menu = new StableDialog(this)
                .icons(showMove ? new int[] { 20, 22, 19 } : new int[] { 20, 19 })
                .setTitle(app.label);
        String[] labels = showMove ? new String[] { favoriteTitle,
                getString(R.string.move_app), getString(R.string.app_info)
        } : new String[] { favoriteTitle, getString(R.string.app_info) };
        menu.setItems(labels, (dialog, which) -> {
            // Toggling the favorite rebuilds only the favorites section. afterHide callers pass no
            // origin tag, so no focus return is recorded.
            if (which == 0) {
                store.toggle("apps", app.component);
                if (afterHide != null) afterHide.run();
                // Rebuild only the favorites section.
                refreshFavoriteSection("apps:apps", afterHide == null
                        ? "app-row:" + row : null);
            }
            else if (showMove && which == 1) beginAppMove(row, app.component);
            else {
                // The package comes from the flattened component name. If the settings screen
                // cannot be opened, a short toast is shown.
                try { startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + ComponentName.unflattenFromString(app.component)
                                .getPackageName()))); }
                catch (Exception failure) { toast(R.string.unavailable); }
            }
        }).show();
    }

    /**
     * Records the focused index in the origin row, drops the cached section so it is rebuilt, and
     * runs a passive render that returns focus afterwards.
     */
    void refreshFavoriteSection(String sectionKey, String originTag) {
        RecyclerView origin = originTag == null ? null
                : root.findViewWithTag(originTag);
        // No focus inside the origin row leaves favoriteOriginRow null, so render skips the
        // return.
        View focused = origin == null ? null : origin.getFocusedChild();
        favoriteOriginRow = focused != null ? originTag : null;
        favoriteOriginIndex = focused == null ? 0 : Math.max(0,
                origin.getChildAdapterPosition(focused));
        sections.remove(sectionKey);
        renderPassive();
    }

    /**
     * Falls back to the first all-apps tile, then to the first row found, when the origin row is
     * gone. The index is clamped to the item count. Example: focus on index 4, then a removal
     * leaves 4 items, so index 3.
     */
    private void focusFavoriteOrigin(String originTag, int position) {
        RecyclerView target = rows.findViewWithTag(originTag);
        if (target == null) {
            target = rows.findViewWithTag("app-row:all-app-order");
            position = 0;
        }
        if (target == null) {
            List<View> remaining = recyclers(rows);
            if (remaining.isEmpty()) return;
            target = (RecyclerView) remaining.get(0);
        }
        if (target.getAdapter() == null || target.getAdapter().getItemCount() == 0) return;
        int itemPosition = Math.min(position, target.getAdapter().getItemCount() - 1);
        View child = target.getLayoutManager().findViewByPosition(itemPosition);
        if (child != null) { child.requestFocus(); return; }
        // An off-screen item is scrolled to, then focused after layout if no newer render has run
        // and the window still has focus.
        int expected = renderRevision;
        target.scrollToPosition(itemPosition);
        RecyclerView recycler = target;
        target.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override public void onGlobalLayout() {
                        recycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        View next = recycler.getLayoutManager().findViewByPosition(itemPosition);
                        if (expected == renderRevision && hasWindowFocus() && next != null) {
                            next.requestFocus();
                        }
                    }
                });
    }

    /**
     * Clears any preview, then launches the component's main activity in a new task.
     */
    protected void openApp(String component) {
        clearPreview();
        try {
            startActivity(new Intent(Intent.ACTION_MAIN)
                    .setComponent(ComponentName.unflattenFromString(component))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception failure) {
            // A failed launch may mean a stale catalog, so a reload follows the toast.
            toast(R.string.unavailable);
            reload();
        }
    }

    protected void settings() { if (content != null) content.settings(); }

    protected void toast(int message) { Toast.makeText(this, message, Toast.LENGTH_SHORT).show(); }

    protected void clearPreview() { if (content != null) content.clear(); }

    /**
     * Losing focus clears the preview. Regaining it retries app focus, appearance focus, a drawer
     * request, and any passive render that was deferred.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) clearPreview();
        else if (root != null) {
            if (!pendingAppComponent.isEmpty()) root.post(restoreAppFocus);
            if (pendingAppearanceFocus != null || requestedApps) {
                root.post(this::restoreAppearanceFocus);
            }
            if (pendingPassiveRender) {
                handler.post(() -> { if (!isDestroyed()) renderPassive(); });
            }
        }
    }

    /**
     * Content is reloaded after any permission result.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                     int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        if (content != null) content.load();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Request codes 12 and 14 carry a picked image or video URI for the wallpaper import.
        if (request == 12 && result == RESULT_OK
                && data != null && data.getData() != null) {
            content.importWallpaper(data.getData());
        }
        if (request == 14 && result == RESULT_OK
                && data != null && data.getData() != null && content != null) {
            content.importVideoWallpaper(data.getData());
        }
    }

    /**
     * Back clears the preview first. It then cancels an app move, or a row edit, and otherwise
     * returns to the top with focus on the header.
     */
    @Override public void onBackPressed() {
        clearPreview();
        if (appEdit.active()) { finishAppMove(false); return; }
        if (content != null && content.cancelRowEdit()) return;
        if (store == null) { finish(); return; }
        // Invalidates pending render layout callbacks so they do not pull focus back down.
        renderRevision++;
        ((HomeMotion.HomeScroll) scroll).toTop(false);
        top.getChildAt(1).requestFocus();
    }

    /**
     * Pauses update checks, the What's New flow and the backdrop before the superclass pause.
     */
    @Override protected void onPause() {
        if (autoUpdates != null) autoUpdates.pause();
        if (whatsNew != null) whatsNew.stop();
        if (content != null) content.pauseBackdrop();
        super.onPause();
    }

    /**
     * Stops USB, backdrop and weather updates and clears any preview when the activity is no
     * longer visible.
     */
    @Override protected void onStop() {
        if (usbHeader != null) usbHeader.stop();
        if (content != null) content.pauseBackdrop();
        if (weather != null) weather.stop();
        clearPreview();
        super.onStop();
    }

    /**
     * Releases helpers, dismisses dialogs and clears queued main-thread callbacks before the
     * executors are shut down.
     */
    @Override protected void onDestroy() {
        if (usbHeader != null) usbHeader.close();
        getSharedPreferences("home-v1", MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(migrationApplied);
        if (autoUpdates != null) autoUpdates.close();
        dismissDialogs();
        // Bumping generation makes any catalog result still in flight fail its check.
        generation++;
        if (content != null) content.close();
        if (weather != null) weather.close();
        handler.removeCallbacksAndMessages(null);
        worker.shutdownNow();
        catalogWorker.shutdownNow();
        // Both receivers are registered only after the device check passes, so packages being set
        // signals that both must be unregistered.
        if (packages != null) { unregisterReceiver(packages); unregisterReceiver(homeKey); }
        super.onDestroy();
    }

    /**
     * Holds a tile's artwork and label views.
     */
    static class AppHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView text;
        AppHolder(View itemView, ImageView image, TextView text) {
            super(itemView);
            this.image = image;
            this.text = text;
        }
        void bindArtwork(Drawable artwork, int padding) {
            Drawable displayed = AppBannerDrawable.forTile(artwork);
            // A banner drawable fills the tile, so the padding is forced to zero.
            if (displayed instanceof AppBannerDrawable) padding = 0;
            itemView.setPadding(padding, padding, padding, padding);
            image.setImageDrawable(displayed);
        }
    }

    /**
     * Gives dispatchKeyEvent a type with moveSelected to call on whichever row is being moved.
     */
    private abstract static class AppRowAdapter
            extends RecyclerView.Adapter<AppHolder> {
        abstract void moveSelected(int direction);
    }
}
