/*
 * Produces a self-contained HTML page as a string. Its script fetches /stocks.json with caching
 * off, fills a table with symbol, price and percentage change, and writes the "as of" time. It
 * repeats the fetch every 5 minutes. The document title is how the page reports its state to
 * whatever hosts it.
 */
package info.syvolix.home;

/**
 * The page of the stocks screensaver theme. It reads stocks.json from its own host (the saver
 * host the renderer loads it under), shows the quotes and reports through document.title:
 * tz-stock-ready once shown, tz-error when the first load fails.
 */
final class StockScreenSaverHtml {
    private StockScreenSaverHtml() {}

    /**
     * Any language other than uk or ru gets English.
     */
    static String create(String language) {
        // text[0] is the page's lang attribute, text[1] the heading, and text[2] the prefix before
        // the update time.
        String[] text = language.equals("uk") ? new String[]{"uk", "Біржі", "Оновлено"}
                : language.equals("ru") ? new String[]{"ru", "Биржи", "Обновлено"} : new String[]{"en", "Stocks", "Updated"};
        // The script expects {"quotes":[{"symbol","price","change"}], "asOf"} and writes every
        // value through textContent, so it appears as plain text. A change of zero or more is
        // shown as ▲ in the "up" colour. Once one load has succeeded, later failures keep the old
        // table and title; only a failure before the first success sets tz-error. The interval of
        // 300000 ms is 5 minutes.
        return "<!doctype html><html lang='" + text[0] + "'><head><meta charset='utf-8'><meta name='viewport' content='width=device-width,initial-scale=1'>"
                + "<style>html,body{margin:0;height:100%;background:#050a11;color:#e4f4ff;font-family:sans-serif;overflow:hidden}"
                + "main{padding:5vh 6vw}h1{font-weight:300;font-size:5vh;margin:0 0 3vh}table{width:100%;font-size:4vh;border-collapse:collapse}"
                + "td{padding:1.2vh 0}td+td{text-align:right}.up{color:#5fd38d}.down{color:#ff7a7a}p{opacity:.6;font-size:2.4vh}</style></head>"
                + "<body><main><h1>" + text[1] + "</h1><table id='q'></table><p id='t'></p></main><script>"
                + "var shown=false;function cell(r,v,c){var d=r.insertCell();d.textContent=v;if(c)d.className=c}"
                + "function load(){fetch('/stocks.json',{cache:'no-store'}).then(function(r){if(!r.ok)throw r.status;return r.json()}).then(function(j){"
                + "var t=document.getElementById('q');t.innerHTML='';j.quotes.forEach(function(q){var r=t.insertRow();cell(r,q.symbol);"
                + "cell(r,Number(q.price).toFixed(2));cell(r,(q.change<0?'▼ ':'▲ ')+Math.abs(q.change).toFixed(2)+' %',q.change<0?'down':'up')});"
                + "document.getElementById('t').textContent='" + text[2] + " '+j.asOf;shown=true;document.title='tz-stock-ready'})"
                + ".catch(function(){if(!shown)document.title='tz-error'})}load();setInterval(load,300000)</script></body></html>";
    }
}
