package info.syvolix.g2modifier;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Toast;

import java.util.Locale;

/**
 * The remote's bound buttons through Accessibility: a bound key's press runs its action and is
 * not passed on. It also walks Settings to the "Set up remote buttons" page after
 * NAVIGATE_REMOTE_BUTTONS (navigate()).
 */
public final class RemoteKeysService extends AccessibilityService {
    static volatile boolean connected;
    /** Until when a Settings window on screen is walked to the remote-buttons page. */
    private static volatile long navigateUntil;

    @Override protected void onServiceConnected() {
        connected = true;
    }

    @Override public boolean onUnbind(android.content.Intent intent) {
        connected = false;
        return super.onUnbind(intent);
    }

    @Override protected boolean onKeyEvent(KeyEvent event) {
        int button = -1;
        for (int i = 0; i < 5; i++) if (RemoteBindingStore.KEYCODES[i] == event.getKeyCode()) button = i;
        if (button < 0 || new RemoteBindingStore(this).get(RemoteBindingStore.BUTTONS[button]).isEmpty()) return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
            run(getApplicationContext(), RemoteBindingStore.BUTTONS[button]);
        return true;
    }

    /** Starts the action bound to button on the main thread; a refused action toasts why. */
    static boolean run(Context context, String button) {
        String action = new RemoteBindingStore(context).get(button);
        if (action.isEmpty()) return false;
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                context.startActivity(RemoteActionValidator.parse(context, action));
            } catch (Exception refused) {
                Toast.makeText(context, refused.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
        return true;
    }

    static void navigate() {
        navigateUntil = SystemClock.elapsedRealtime() + 15_000;
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) {
        if (SystemClock.elapsedRealtime() > navigateUntil) return;
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) return;
        if (click(root, "remote buttons")) navigateUntil = 0;
        else click(root, "remotes");
    }

    /** Clicks the first node whose text contains label (any case), or its clickable parent. */
    private static boolean click(AccessibilityNodeInfo node, String label) {
        CharSequence text = node.getText();
        if (text != null && text.toString().toLowerCase(Locale.ROOT).contains(label)) {
            AccessibilityNodeInfo target = node;
            while (target != null && !target.isClickable()) target = target.getParent();
            return target != null && target.performAction(AccessibilityNodeInfo.ACTION_CLICK);
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo child = node.getChild(i);
            if (child != null && click(child, label)) return true;
        }
        return false;
    }

    @Override public void onInterrupt() {
        // No spoken or haptic feedback to stop.
    }
}
