package info.syvolix.g2modifier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

public final class CompanionActivity extends Activity {
    public static final String DOWNLOAD_URL = "https://downloads.example/home/companion.apk";
    /**
     * This handler is built with the activity on the main thread, so posted ticks run there and
     * may update views.
     */
    Handler handler = new Handler();
    LinearLayout root; TextView state; boolean alive;
    /**
     * Only the exact language codes "uk" and "ru" pick those strings. Every other locale,
     * including an empty language, falls back to English.
     */
    String pickByLanguage(String uk, String ru, String en) {
        String language = Locale.getDefault().getLanguage();
        return language.equals("uk") ? uk : (language.equals("ru") ? ru : en);
    }
    /**
     * Buttons are appended to root in call order, so the call order in onCreate is the on-screen
     * order.
     */
    void button(String text, Runnable action) {
        Button b = new Button(this); b.setText(text); b.setOnClickListener(v -> action.run()); root.addView(b);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // alive must be true before tick() runs, or the first tick returns without scheduling the
        // next one.
        super.onCreate(savedInstanceState); alive = true;
        ScrollView scroll = new ScrollView(this); root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(32, 16, 32, 24); root.setBackgroundColor(0xff101d28); scroll.addView(root); setContentView(scroll);
        TextView title = new TextView(this); title.setText("ACME HOME · Companion Preview"); title.setTextSize(24);
        title.setTextColor(Color.WHITE); root.addView(title);
        state = new TextView(this); state.setTextColor(0xff62e4ee); root.addView(state);
        button(pickByLanguage("1 · Для Android — завантажити (тестова функція)", "1 · Для Android — скачать (тестовая функция)", "1 · For Android — download (test feature)"), this::download);
        TextView text = new TextView(this); text.setText(pickByLanguage("Скануйте QR камерою телефона або вставте посилання у Companion. Лише для довірених телефонів: доступ до екрана, керування та надсилання файлів. Не надсилайте QR іншим.", "Сканируйте QR камерой телефона или вставьте ссылку в Companion. Только для доверенных телефонов: доступ к экрану, управление и отправка файлов. Не передавайте QR другим.", "Scan the QR with your phone camera or paste the link in Companion. Trusted phones only: screen access, control and file uploads. Do not share this QR.")); text.setTextColor(Color.WHITE); root.addView(text);
        // commit() writes the enabled flag synchronously, so it is stored before the service is
        // started and the pairing QR is built.
        button(pickByLanguage("Увімкнути та показати QR", "Включить и показать QR", "Enable and show QR"), () -> { CompanionIdentity.prefs(this).edit().putBoolean("enabled", true).commit(); startForegroundService(new Intent(this, CompanionService.class)); pair(); });
        button(pickByLanguage("Зупинити доступ", "Остановить доступ", "Stop access"), () -> CompanionService.stopAccess(this));
        // Shared settings exports are cleared first, so revoking pairing also ends that file
        // access.
        button(pickByLanguage("Відкликати підключення", "Отозвать подключения", "Revoke pairing"), () -> { MigrationExports.clear(this); CompanionIdentity.revoke(this); Toast.makeText(this, "Pairing revoked", Toast.LENGTH_SHORT).show(); });
        button(pickByLanguage("Папка для отриманих файлів", "Папка для полученных файлов", "Received files folder"), () -> CompanionFolderPicker.show(this));
        // Both folder keys are removed, which returns the received-files location to the default
        // folder.
        button(pickByLanguage("Повернути папку Download / ACME Companion", "Вернуть папку Download / ACME Companion", "Reset folder to Download / ACME Companion"), () -> CompanionIdentity.prefs(this).edit().remove("folder").remove("download-folder").apply());
        button(pickByLanguage("Файли налаштувань для перенесення", "Файлы настроек для переноса", "Settings files for transfer"), () -> MigrationExports.select(this));
        button(pickByLanguage("Припинити спільний доступ до файлів налаштувань", "Закрыть доступ к файлам настроек", "Stop sharing settings files"), () -> MigrationExports.clear(this));
        button(pickByLanguage("Діагностика та надсилання звіту", "Диагностика и отправка отчёта", "Diagnostics and send report"), () -> startActivity(new Intent(this, DiagnosticsActivity.class)));
        // tick() must be started after the state view exists, because it writes to it.
        tick();
    }
    /**
     * This polls the service's static fields once a second. It stops rescheduling itself once
     * alive is false.
     */
    void tick() { if(!alive)return; state.setText(CompanionService.running ? "● "+CompanionService.status : "○ Off"); handler.postDelayed(this::tick,1000); }
    void download() { try {
        // The URL is encoded into a 480×480 module matrix that maps one to one onto the bitmap
        // pixels below.
        BitMatrix matrix = new MultiFormatWriter().encode(DOWNLOAD_URL, BarcodeFormat.QR_CODE, 480, 480);
        // RGB_565 is enough because only black and white are drawn.
        Bitmap bitmap = Bitmap.createBitmap(480, 480, Bitmap.Config.RGB_565);
        // This makes 230,400 setPixel calls on the UI thread.
        for(int y=0;y<480;y++) for(int x=0;x<480;x++) bitmap.setPixel(x,y,matrix.get(x,y) ? Color.BLACK : Color.WHITE);
        LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.HORIZONTAL); content.setPadding(24,16,24,16);
        ImageView image = new ImageView(this); image.setImageBitmap(bitmap); image.setContentDescription(pickByLanguage("QR для завантаження Companion","QR для скачивания Companion","Companion download QR"));
        // 240 dp is converted to pixels. For example, density 2.0 gives 480 px, which matches the
        // bitmap with no scaling.
        int qrSize = (int)(240 * getResources().getDisplayMetrics().density);
        content.addView(image, new LinearLayout.LayoutParams(qrSize, qrSize));
        TextView hint = new TextView(this); hint.setTextSize(18); hint.setPadding(24,8,8,8); hint.setText(pickByLanguage("Тестова функція · Android 9+\n\nСкануйте камерою телефона й установіть APK. Телефон і бокс мають бути в одній мережі Wi-Fi.\n\nПісля встановлення закрийте це вікно й оберіть «Увімкнути та показати QR» для підключення. Цей QR лише завантажує застосунок.", "Тестовая функция · Android 9+\n\nСканируйте камерой телефона и установите APK. Телефон и бокс должны быть в одной сети Wi-Fi.\n\nПосле установки закройте это окно и выберите «Включить и показать QR» для подключения. Этот QR только скачивает приложение.", "Test feature · Android 9+\n\nScan with your phone camera and install the APK. Connect phone and TV box to the same Wi-Fi network.\n\nAfter installation, close this window and choose Enable and show QR to pair. This QR only downloads the app.") + "\n\n" + DOWNLOAD_URL); content.addView(hint, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // The window size can only be set after show(). Width is 90% of the screen, for example
        // 1920 px gives 1728 px.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("ACME Home Companion · Android").setView(content).setPositiveButton(android.R.string.ok,null).create(); dialog.show(); dialog.getWindow().setLayout((int)(getResources().getDisplayMetrics().widthPixels*.9),LinearLayout.LayoutParams.WRAP_CONTENT);
    } catch(Exception e){Toast.makeText(this, pickByLanguage("Не вдалося створити QR","Не удалось создать QR","Could not create QR"), Toast.LENGTH_LONG).show();} }
    // Picks the last site-local IPv4 address of an active interface and shows a pairing QR for it.
    void pair() { new Thread(()->{ try { String host=null; for(NetworkInterface i:Collections.list(NetworkInterface.getNetworkInterfaces())) if(i.isUp()&&!i.isLoopback()) for(InetAddress a:Collections.list(i.getInetAddresses())) if(a instanceof Inet4Address&&a.isSiteLocalAddress()) host=a.getHostAddress(); if(host==null) throw new Exception("No LAN address"); String payload=new Uri.Builder().scheme("tzhcompanion").authority("pair").appendQueryParameter("host",host).appendQueryParameter("pin",CompanionIdentity.fingerprint(this)).appendQueryParameter("token",CompanionIdentity.token(this)).build().toString(); BitMatrix m=new MultiFormatWriter().encode(payload,BarcodeFormat.QR_CODE,420,420); Bitmap b=Bitmap.createBitmap(420,420,Bitmap.Config.RGB_565); for(int y=0;y<420;y++)for(int x=0;x<420;x++)b.setPixel(x,y,m.get(x,y)?Color.BLACK:Color.WHITE); runOnUiThread(()->{ if(isFinishing())return; LinearLayout content=new LinearLayout(this); content.setOrientation(LinearLayout.HORIZONTAL); ImageView image=new ImageView(this); image.setImageBitmap(b); content.addView(image,new LinearLayout.LayoutParams(420,420)); TextView warning=new TextView(this); warning.setText(pickByLanguage("QR дає доступ до цього ТВ-бокса.\nВідкличте підключення, якщо QR побачив хтось інший.", "QR даёт доступ к этому ТВ-боксу.\nОтзовите подключения, если QR увидел кто-то другой.", "This QR grants access to this TV box.\nRevoke pairing if someone else sees it.")); warning.setPadding(20,20,20,20); content.addView(warning,new LinearLayout.LayoutParams(400,LinearLayout.LayoutParams.WRAP_CONTENT)); new AlertDialog.Builder(this).setTitle("Pair Companion").setView(content).setPositiveButton(android.R.string.ok,null).show(); }); } catch(Exception e){runOnUiThread(()->Toast.makeText(this,e.getMessage(),Toast.LENGTH_LONG).show());}},"companion-pair").start(); }
    /**
     * MigrationExports handles its own request codes first. Only request 71 with RESULT_OK and a
     * non-null URI reaches the folder code. The grant flags are masked to the read and write bits,
     * because persistable permission accepts only those. Any failure is shown as a toast and
     * leaves "folder" unchanged.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) { super.onActivityResult(request,result,data); if (MigrationExports.result(this, request, result, data)) return; if(request==71&&result==RESULT_OK&&data!=null&&data.getData()!=null){try{getContentResolver().takePersistableUriPermission(data.getData(),data.getFlags()&(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION));CompanionIdentity.prefs(this).edit().putString("folder",data.getData().toString()).apply();}catch(Exception e){Toast.makeText(this,e.getMessage(),Toast.LENGTH_LONG).show();}}}
    /**
     * alive is cleared before callbacks are removed, so a tick that is already running will not
     * repost. Removing every callback then drops the pending ticks.
     */
    @Override
    public void onDestroy(){alive=false;handler.removeCallbacksAndMessages(null);super.onDestroy();}
}
