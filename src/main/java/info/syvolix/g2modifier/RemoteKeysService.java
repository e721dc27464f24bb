package info.syvolix.g2modifier;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

public final class RemoteKeysService extends AccessibilityService {
    static volatile boolean connected;

    @Override public void onAccessibilityEvent(AccessibilityEvent event) {
        throw new UnsupportedOperationException("pending #8");
    }

    @Override public void onInterrupt() {
        throw new UnsupportedOperationException("pending #8");
    }
}
