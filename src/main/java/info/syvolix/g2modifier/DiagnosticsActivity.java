/*
 * Builds a diagnostics screen that collects a report on a worker thread, shows it as indented
 * JSON, and enables export and send only once collection has succeeded. Collect, export and send
 * all run on the same single-thread executor, so they run one at a time in the order they were
 * queued. Each result comes back to the main thread through a Handler before any view is touched.
 * Sending asks for confirmation first, and destroying the activity interrupts the worker.
 */
package info.syvolix.g2modifier;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows the redacted report HomeDiagnostics collects, exports it to a file, and sends it only
 * after the user confirms, showing the server's receipt.
 */
public final class DiagnosticsActivity extends Activity {
    /**
     * One thread serves collect, export and send, so an export queued during collection runs after
     * it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * This is set on the main thread only after collection succeeds. The buttons stay disabled
     * until then, so their clicks never see it null.
     */
    private JSONObject report;
    private TextView status;

    @Override protected void onCreate(Bundle state) {
        setTheme(ColorScheme.activityTheme(this));
        super.onCreate(state);
        // On a refused device the screen closes before any view is built.
        if (!DeviceGuard.isTrusted(this)) { finish(); return; }
        LinearLayout column = PanelText.column(this, PanelText.localize("Диагностика и отчёты", "Діагностика та звіти", "Diagnostics and reports"));
        status = new TextView(this);
        column.addView(status);
        Button export = PanelText.button(this, PanelText.localize("ЭКСПОРТ В ФАЙЛ", "ЕКСПОРТ У ФАЙЛ", "EXPORT TO FILE"));
        Button send = PanelText.button(this, PanelText.localize("ОТПРАВИТЬ ОТЧЁТ", "НАДІСЛАТИ ЗВІТ", "SEND REPORT"));
        column.addView(export);
        column.addView(send);
        TextView text = new TextView(this);
        text.setTypeface(Typeface.MONOSPACE);
        text.setTextIsSelectable(true);
        text.setText(PanelText.localize("Сбор данных…", "Збір даних…", "Collecting…"));
        column.addView(text);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(ColorScheme.panel(this));
        scroll.addView(column);
        setContentView(scroll);

        export.setOnClickListener(v -> run(() -> PanelText.localize("Сохранено: ", "Збережено: ", "Exported: ")
                + HomeDiagnostics.export(this, report).getAbsolutePath()));
        send.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle(PanelText.localize("Отправить отчёт?", "Надіслати звіт?", "Send the report?"))
                .setMessage(PanelText.localize(
                        "Показанный отчёт будет отправлен на reports.example.",
                        "Показаний звіт буде надіслано на reports.example.",
                        "The report shown will be sent to reports.example."))
                .setNegativeButton(PanelText.localize("ОТМЕНА", "СКАСУВАТИ", "CANCEL"), null)
                .setPositiveButton(PanelText.localize("ОТПРАВИТЬ", "НАДІСЛАТИ", "SEND"), (dialog, which) ->
                        run(() -> PanelText.localize("Отчёт отправлен, квитанция ", "Звіт надіслано, квитанція ",
                                "Report sent, receipt ") + HomeDiagnostics.send(report)))
                .show());
        // Both buttons read report, so they stay off until it is set.
        export.setEnabled(false);
        send.setEnabled(false);
        worker.execute(() -> {
            try {
                JSONObject collected = HomeDiagnostics.collect(this);
                // The JSON is formatted on the worker so the main thread only sets the text.
                String shown = collected.toString(2);
                main.post(() -> {
                    report = collected;
                    text.setText(shown);
                    export.setEnabled(true);
                    send.setEnabled(true);
                });
            } catch (Exception error) {
                main.post(() -> text.setText(PanelText.localize("Отчёт недоступен: ", "Звіт недоступний: ",
                        "Report unavailable: ") + error.getMessage()));
            }
        });
    }

    /** Runs a step on the worker; its line or its error goes to the status line and a toast. */
    private void run(Step step) {
        worker.execute(() -> {
            String line;
            try {
                line = step.run();
            } catch (Exception error) {
                // Any exception from export or send becomes the shown line instead of ending the
                // worker task.
                line = PanelText.localize("Ошибка: ", "Помилка: ", "Error: ") + error.getMessage();
            }
            // The lambda needs an effectively final copy, because line is assigned in two
            // branches.
            String shown = line;
            main.post(() -> {
                status.setText(shown);
                Toast.makeText(this, shown, Toast.LENGTH_LONG).show();
            });
        });
    }

    @Override protected void onDestroy() {
        // This drops steps not yet started and interrupts the one running.
        worker.shutdownNow();
        super.onDestroy();
    }

    private interface Step {
        String run() throws Exception;
    }
}
