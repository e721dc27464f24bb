// Stand-in for the diagnostics report server, https://reports.example/home/diagnostics.php, on
// StandInHttps: it keeps each report posted to it and answers 201 with a "TZH-" receipt, or the
// status it is told to refuse with. Not shipped in the app: only tests and the start use it.
package stubs.reports;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import stubs.net.StandInHttps;

public final class ReportServer {
    /** The bodies of the reports accepted, in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final AtomicLong next = new AtomicLong(0xA11CE);
    private volatile int refusal;

    private ReportServer() {}

    public static ReportServer on(StandInHttps web) {
        ReportServer server = new ReportServer();
        web.route("reports.example", "/home/diagnostics.php", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!"POST".equals(exchange.getRequestMethod()) || server.refusal != 0 || !body.startsWith("{")) {
                StandInHttps.reply(exchange, server.refusal != 0 ? server.refusal : 400, new byte[0]);
                return;
            }
            server.received.add(body);
            String receipt = String.format(Locale.ROOT, "TZH-%016X", server.next.getAndIncrement());
            StandInHttps.reply(exchange, 201, ("{\"reportId\":\"" + receipt + "\"}").getBytes(StandardCharsets.UTF_8));
        });
        return server;
    }

    /** Answers every later report with status (0 accepts again). */
    public ReportServer refuse(int status) {
        refusal = status;
        return this;
    }
}
