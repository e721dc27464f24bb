package info.syvolix.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Binder;
import android.os.Looper;
import android.service.dreams.DreamService;
import android.service.dreams.IDreamService;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import info.syvolix.testing.Screen;
import info.syvolix.testing.Stage;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.net.StandInHttps;
import stubs.saver.QuoteServices;

@RunWith(RobolectricTestRunner.class)
public class SaverRendererTest {
    @Before public void stage() { Stage.g2(); }

    private static void theme(String theme, String youtube) {
        RuntimeEnvironment.getApplication().getSharedPreferences("home-saver", Context.MODE_PRIVATE).edit()
                .putString("theme", theme).putString("youtube", youtube).putInt("slide", 30).commit();
    }

    private static ActivityController<SaverPreviewActivity> preview(String waitFor) {
        ActivityController<SaverPreviewActivity> controller = Robolectric.buildActivity(SaverPreviewActivity.class).setup();
        for (int i = 0; i < 100 && !Screen.text(controller.get()).contains(waitFor); i++) Stage.settle(100);
        assertTrue(Screen.text(controller.get()), Screen.text(controller.get()).contains(waitFor));
        return controller;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) { T found = find(group.getChildAt(i), type); if (found != null) return found; }
        return null;
    }

    @Test public void previewRunsUntilAKeyAndTheDreamUntilItEnds() throws Exception {
        theme("clock", "");
        Activity shown = preview("SYVOLIX").get();
        assertTrue(Screen.text(shown), Screen.text(shown).contains(java.text.DateFormat.getDateInstance(java.text.DateFormat.FULL).format(new java.util.Date())));
        shown.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        shown.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue(shown.isFinishing());

        // The system's side: its dream manager starts the DreamActivity that hands the window over.
        HomeDreamService dream = Robolectric.setupService(HomeDreamService.class);
        org.robolectric.util.ReflectionHelpers.setField(dream, "mDreamManager", java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{android.service.dreams.IDreamManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("startDreamActivity"))
                        Robolectric.buildActivity(android.service.dreams.DreamActivity.class, (Intent) args[0]).setup();
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                }));
        IDreamService system = IDreamService.Stub.asInterface(dream.onBind(new Intent(DreamService.SERVICE_INTERFACE)));
        system.attach(new Binder(), false, false, new android.os.IRemoteCallback.Stub() { @Override public void sendResult(android.os.Bundle data) {} });
        Stage.settle(300);
        TextView clock = find(dream.getWindow().getDecorView(), android.widget.TextClock.class);
        assertNotNull(clock);
        system.detach();
        Stage.settle(300);
        assertEquals(null, ((View) clock.getParent()).getParent());
    }
}
