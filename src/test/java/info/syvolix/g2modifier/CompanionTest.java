package info.syvolix.g2modifier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import info.syvolix.testing.Screen;
import info.syvolix.testing.Stage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import stubs.companion.Phone;
import stubs.device.AdbDevice;

@RunWith(RobolectricTestRunner.class)
public class CompanionTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void stage() {
        Stage.g2();
    }

    @After public void stop() {
        // Runs after every test, pass or fail, so the next one starts with no service listening.
        CompanionService.stopAccess(app);
    }

    @Test public void enableStartsTheServiceAndShowsBothQrs() throws Exception {
        CompanionActivity activity = open();
        Screen.press(activity, "For Android — download");
        // The download dialog's QR must encode DOWNLOAD_URL; it is dismissed because qr() reads
        // only the latest dialog, which must next be the pairing one.
        assertEquals(CompanionActivity.DOWNLOAD_URL, qr());
        ShadowDialog.getLatestDialog().dismiss();
        Screen.press(activity, "Enable and show QR");
        assertTrue(CompanionIdentity.prefs(app).getBoolean("enabled", false));
        assertEquals(CompanionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Whether the host has a site-local IPv4 address on an up, non-loopback interface decides
        // which outcome below is expected.
        boolean lan = false;
        for (NetworkInterface i : Collections.list(NetworkInterface.getNetworkInterfaces()))
            if (i.isUp() && !i.isLoopback()) for (InetAddress a : Collections.list(i.getInetAddresses()))
                lan |= a instanceof Inet4Address && a.isSiteLocalAddress();
        // Polls up to 100 times at 100 ms, about ten seconds, until either a toast or the pairing
        // text appears.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null && !Screen.text(activity).contains("Pair Companion"); i++)
            Stage.settle(100);
        // Without a LAN address the only expected result is the toast, and there is no pairing QR
        // to read.
        if (!lan) {
            assertEquals("No LAN address", ShadowToast.getTextOfLatestToast());
            return;
        }
        // The pairing QR is a URI whose pin and token query parameters must equal the device's
        // current fingerprint and token.
        Uri pairing = Uri.parse(qr());
        assertEquals(CompanionIdentity.fingerprint(app), pairing.getQueryParameter("pin"));
        assertEquals(CompanionIdentity.token(app), pairing.getQueryParameter("token"));
    }

    @Test public void pairedPhoneDrivesTheDeviceThroughCapture() throws Exception {
        try (AdbDevice device = device()) {
            CompanionActivity activity = open();
            try (Phone phone = start()) {
                // Lets posted main-thread work run so the status text reflects the connected
                // phone.
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                assertTrue(Screen.text(activity), Screen.text(activity).contains("● Phone connected"));
                phone.key(KeyEvent.KEYCODE_HOME);
                phone.touch(MotionEvent.ACTION_DOWN, 10, 20);
                phone.touch(MotionEvent.ACTION_UP, 10, 20);
                phone.mouse(MotionEvent.ACTION_HOVER_MOVE, 30, 40);
                phone.text("hé");
                // The first shell command on the device is a cp, which runs before any channel is
                // opened.
                assertTrue(device.commands().get(0), device.commands().get(0).startsWith("cp '"));
                AdbDevice.Channel control = device.channels().get(0);
                assertTrue(control.name.startsWith("scrcpy_"));
                // Waits up to one second, 50 passes of 20 ms, for all 141 expected bytes on the
                // control channel.
                for (int i = 0; i < 50 && control.received().length < 141; i++) Thread.sleep(20);
                byte[] sent = control.received();
                // 141 is 2*14 + 3*32 + 14 + 3: two 14-byte messages for the key, three 32-byte
                // ones for the two touches and the hover, then a 14-byte header and the three
                // UTF-8 bytes of "hé".
                assertEquals(2 * 14 + 3 * 32 + 14 + 3, sent.length);
                // The key's message comes first and the text comes last, so the order of the calls
                // above is kept on the channel.
                assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 3}, java.util.Arrays.copyOf(sent, 6));
                assertEquals("hé", new String(sent, sent.length - 3, 3, StandardCharsets.UTF_8));
                // Registers one hardware AVC encoder limited to 1280x720 while the display is set
                // to 1920x1080, so capture runs smaller than the screen and touches must be
                // scaled.
                ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.acme.avc.encoder")
                        .setIsEncoder(true).setIsHardwareAccelerated(true).setCapabilities(CodecCapabilitiesBuilder.newBuilder()
                                .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1280, 720)).setColorFormats(new int[]{21})
                                .setIsEncoder(true).build()).build());
                shadowOf(app.getSystemService(WindowManager.class).getDefaultDisplay()).setRealWidth(1920);
                shadowOf(app.getSystemService(WindowManager.class).getDefaultDisplay()).setRealHeight(1080);
                phone.screen("h264");
                // The capture command must name both the requested codec and the registered
                // encoder.
                assertTrue(device.commands().stream().anyMatch(c -> c.contains("video_codec=h264 video_encoder=c2.acme.avc.encoder")));
                // Bytes written on the second channel must reach the phone unchanged; each pass
                // calls phone.list() until three video bytes have arrived, at most 50 passes.
                device.channels().get(1).send(new byte[]{7, 7, 7});
                for (int i = 0; i < 50 && phone.video.size() < 3; i++) phone.list();
                assertArrayEquals(new byte[]{7, 7, 7}, phone.video.toByteArray());
                // Display point 960,540 maps into the capture as 640,360, each coordinate times
                // 1280/1920 = 2/3.
                phone.touch(MotionEvent.ACTION_DOWN, 960, 540);
                for (int i = 0; i < 50 && device.channels().get(2).received().length < 32; i++) Thread.sleep(20);
                // ByteBuffer reads big-endian by default, matching the ints at offsets 10 and 14
                // and the shorts at 18 and 20.
                java.nio.ByteBuffer touch = java.nio.ByteBuffer.wrap(device.channels().get(2).received());
                assertEquals("640,360 in 1280x720", touch.getInt(10) + "," + touch.getInt(14) + " in "
                        + touch.getShort(18) + "x" + touch.getShort(20));
            }
        }
    }

    @Test public void tokensPinsAndCaptureRefusals() throws Exception {
        String token = CompanionIdentity.token(app), pin = CompanionIdentity.fingerprint(app);
        // The token stays the same across calls until it is revoked.
        assertEquals(token, CompanionIdentity.token(app));
        assertFalse(CompanionIdentity.accepts(app, null));
        try (AdbDevice device = device(); Phone phone = start()) {
            refused(() -> Phone.pair("127.0.0.1", pin, token + "x"), "Not paired");
            // A pin other than the fingerprint is refused, whatever message the refusal carries.
            refused(() -> Phone.pair("127.0.0.1", "0".repeat(64), token), null);
            // A negative coordinate is refused before reaching the device.
            refused(() -> phone.touch(MotionEvent.ACTION_DOWN, -1, 5), "Invalid touch");
            refused(() -> phone.key(KeyEvent.KEYCODE_POWER), "Key disallowed");
            // A text of 4001 characters is refused as too long.
            refused(() -> phone.text("x".repeat(4001)), "Text too long");
            // An allowed key such as back answers with an empty string.
            assertEquals("", phone.key(KeyEvent.KEYCODE_BACK));
        }
        // Revoking replaces the token but keeps the fingerprint, so a phone re-pairs with the same
        // pin and a new token.
        CompanionIdentity.revoke(app);
        assertNotEquals(token, CompanionIdentity.token(app));
        assertEquals(pin, CompanionIdentity.fingerprint(app));
    }

    @Test public void revokeAndStopEndAccess() throws Exception {
        CompanionActivity activity = open();
        Phone phone = start();
        // A shared settings export that revoking must delete.
        File shared = new File(MigrationExports.dir(app), "home-v1.json");
        shared.getParentFile().mkdirs();
        Files.write(shared.toPath(), new byte[]{'{', '}'});
        String old = CompanionIdentity.token(app);
        Screen.press(activity, "Revoke pairing");
        assertEquals("Pairing revoked", ShadowToast.getTextOfLatestToast());
        assertFalse(shared.exists());
        // The phone paired before revoking is refused on its next request.
        refused(() -> phone.list(), null);
        refused(() -> Phone.pair("127.0.0.1", CompanionIdentity.fingerprint(app), old), "Not paired");
        Screen.press(activity, "Stop access");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Stop access ends the service, and the activity shows it as off.
        assertFalse(CompanionService.running);
        assertTrue(Screen.text(activity).contains("○ Off"));
        // After stopping, even the current token is refused, as nothing accepts the pairing.
        refused(() -> Phone.pair("127.0.0.1", CompanionIdentity.fingerprint(app), CompanionIdentity.token(app)), null);
        shadowOf(app).clearStartedServices();
        // Stopping leaves nothing for resumeEnabled to start again.
        CompanionService.resumeEnabled(activity);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test public void receivedFilesGoToTheChosenFolderOrDownloads() throws Exception {
        // Folder stands in for a document provider, and the output stream registered for notes.txt
        // captures what gets written there.
        Robolectric.setupContentProvider(Folder.class, "stand.in.documents");
        Uri tree = DocumentsContract.buildTreeDocumentUri("stand.in.documents", "root");
        ByteArrayOutputStream picked = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(DocumentsContract.buildDocumentUriUsingTree(tree, "notes.txt"), picked);
        CompanionActivity activity = open();
        Screen.press(activity, "Received files folder");
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        // Picking the folder opens the document tree picker with request code 71, and its result
        // carries the chosen tree.
        assertEquals(71, asked.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, asked.intent.getAction());
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(tree));
        try (Phone phone = start()) {
            phone.send("notes.txt", "hello".getBytes(StandardCharsets.UTF_8));
            assertEquals("hello", picked.toString(StandardCharsets.UTF_8));
            Screen.press(activity, "Reset folder");
            // After the reset, a name with a parent-directory part lands inside the Downloads
            // subfolder as _photo.jpg and cannot leave it.
            phone.send("../photo.jpg", new byte[]{1, 2});
            File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            assertArrayEquals(new byte[]{1, 2}, Files.readAllBytes(new File(downloads, "ACME Companion/_photo.jpg").toPath()));
        }
    }

    @Test public void settingsFilesAreSharedAndApplied() throws Exception {
        // Three value types are seeded so the round trip is checked for strings, ints and string
        // sets.
        app.getSharedPreferences("home-v1", 0).edit().putString("layout", "wide").putInt("rows", 3)
                .putStringSet("hidden", Set.of("a", "b")).commit();
        CompanionActivity activity = open();
        try (Phone phone = start()) {
            Screen.press(activity, "Settings files for transfer");
            Screen.press(activity, "Share with phone");
            ShadowLooper.idleMainLooper();
            // Sharing offers exactly these four files, in this order.
            assertEquals("home-v1.json\nhome-saver.json\nhome-language.json\nautostart.json", phone.list());
            byte[] exported = phone.fetch("home-v1.json");
            Screen.press(activity, "Stop sharing settings files");
            // Stopping the share empties the list, and a fetch is then refused as not shared.
            assertEquals("", phone.list());
            refused(() -> phone.fetch("home-v1.json"), "Not shared");
            // The preferences are cleared and changed before the import, so the values asserted
            // below can only have come from the exported file.
            app.getSharedPreferences("home-v1", 0).edit().clear().putString("layout", "tall").commit();
            phone.settings("home-v1.json", exported);
            // Only the known settings file names are accepted for import.
            refused(() -> phone.settings("companion.json", exported), "Not a settings file: companion.json");
        }
        android.content.SharedPreferences home = app.getSharedPreferences("home-v1", 0);
        assertEquals("wide", home.getString("layout", ""));
        assertEquals(3, home.getInt("rows", 0));
        assertEquals(Set.of("a", "b"), home.getStringSet("hidden", null));
        // Applying an import also stamps migration-applied with a positive time.
        assertTrue(home.getLong("migration-applied", 0) > 0);
    }

    @Test public void diagnosticsButtonOpensDiagnostics() {
        CompanionActivity activity = open();
        Screen.press(activity, "Diagnostics and send report");
        assertEquals(DiagnosticsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** A device whose capture server keeps its shell open a while, as the real one runs on. */
    private static AdbDevice device() throws IOException {
        // app_process sleeps one second and then exits 0, so the capture shell stays open while
        // the test talks to it.
        return Stage.device().handle("app_process", (words, out) -> {
            try { Thread.sleep(1000); } catch (InterruptedException ignored) {}
            return 0;
        });
    }

    private static CompanionActivity open() {
        return Robolectric.buildActivity(CompanionActivity.class).setup().get();
    }

    /** The service as the system starts it, then a phone paired with the current token. */
    private Phone start() throws Exception {
        // Creates the service and delivers one start command as the system would, then waits up to
        // ten seconds, 200 passes of 50 ms, for a status starting with "Waiting".
        Robolectric.buildService(CompanionService.class).create().startCommand(0, 1);
        for (int i = 0; i < 200 && !CompanionService.status.startsWith("Waiting"); i++) Thread.sleep(50);
        return Phone.pair("127.0.0.1", CompanionIdentity.fingerprint(app), CompanionIdentity.token(app));
    }

    private interface Call { void run() throws Exception; }

    /**
     * fail() throws an AssertionError, which the IOException catch does not take, so a call that
     * succeeds fails the test; a null message accepts any IOException.
     */
    private static void refused(Call call, String message) throws Exception {
        try {
            call.run();
            fail("not refused");
        } catch (IOException expected) {
            if (message != null) assertEquals(message, expected.getMessage());
        }
    }

    /** The text of the QR in the open dialog. */
    private static String qr() throws Exception {
        // Reads the first bitmap ImageView in the latest dialog and decodes its QR with ZXing from
        // the raw ARGB pixels.
        Bitmap bitmap = ((BitmapDrawable) image(ShadowDialog.getLatestDialog().getWindow().getDecorView()).getDrawable()).getBitmap();
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
    }

    private static ImageView image(View view) {
        // Depth-first over the view tree; the first ImageView holding a BitmapDrawable wins, and
        // null means none.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) return (ImageView) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            ImageView found = image(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** A picked document folder: it names each created document after the file. */
    public static final class Folder extends ContentProvider {
        /**
         * Answers document creation by building a document URI under the given tree from the
         * display name, so "notes.txt" resolves to the URI whose stream was registered; the other
         * operations are inert.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(
                    extras.getParcelable(DocumentsContract.EXTRA_URI), extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME)));
            return out;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
