/*
 * Lists and downloads screensaver images by theme. available merges bundled assets with downloaded
 * files. missing fetches and checks a JSON catalogue, then lists entries whose local size differs.
 * download fetches each of those into a .part file, checks its size and SHA-256 hash, and renames
 * it into place. Every network read goes through fetch, which caps the size and stops when the
 * thread is interrupted.
 */
package info.syvolix.home;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The screensaver images: bundled scenes in assets/screensaver and downloaded ones.
 */
final class SaverGallery {
    private static final String HOST = "https://downloads.example/home/screensaver/";
    /**
     * The only themes accepted, both as asset folders and as the first segment of catalogue paths.
     */
    private static final String[] GALLERY = {"nature", "space", "steampunk", "industrial", "cyberpunk"};
    private SaverGallery() {}

    /**
     * Called before each file with the count done, and once at the end with loaded equal to total.
     */
    interface Progress { void update(int loaded, int total); }

    static final class Scene {
        /**
         * Path relative to the theme root, "theme/name"; it is the same for assets and for the
         * files folder.
         */
        String file;
        boolean bundled;

        private Scene(String file, boolean bundled) { this.file = file; this.bundled = bundled; }

        File local(Context context) {
            return new File(folder(context), file);
        }
    }

    private static final class Entry {
        final String file, sha256; final long size;
        Entry(String file, long size, String sha256) { this.file = file; this.size = size; this.sha256 = sha256; }
    }

    /**
     * Downloads live under the app's private files directory.
     */
    private static File folder(Context context) { return new File(context.getFilesDir(), "screensaver"); }

    /**
     * "all" gives every gallery theme; a theme without images gives an empty list.
     */
    static List<Scene> available(Context context, String theme) throws IOException {
        List<Scene> scenes = new ArrayList<>();
        for (String name : GALLERY) {
            if (!theme.equals("all") && !theme.equals(name)) continue;
            // Reset for each theme, so a download shadows an asset only when it has the same name
            // in the same theme.
            Set<String> bundled = new HashSet<>();
            String[] assets = context.getAssets().list("screensaver/" + name);
            if (assets != null) for (String file : assets) { bundled.add(file); scenes.add(new Scene(name + "/" + file, true)); }
            String[] files = new File(folder(context), name).list();
            if (files != null) for (String file : files)
                if (!file.endsWith(".part") && !bundled.contains(file)) scenes.add(new Scene(name + "/" + file, false));
        }
        return scenes;
    }

    /**
     * The catalogue's entries not yet downloaded. Paths must be "theme/name" of a gallery theme,
     * sizes positive and at most 64 MiB, hashes 64 hex digits; anything else rejects the catalogue.
     */
    private static List<Entry> missing(Context context) throws IOException {
        List<Entry> entries = new ArrayList<>();
        try {
            ByteArrayOutputStream catalogue = new ByteArrayOutputStream();
            // The catalogue may be at most 1 MiB.
            fetch(HOST + "catalog.json", 1 << 20, catalogue);
            JSONArray files = new JSONObject(catalogue.toString(StandardCharsets.UTF_8.name())).getJSONArray("files");
            for (int i = 0; i < files.length(); i++) {
                JSONObject item = files.getJSONObject(i);
                // Lowercased so it compares with the lowercase hex built in download.
                Entry entry = new Entry(item.getString("file"), item.getLong("size"), item.getString("sha256").toLowerCase(java.util.Locale.ROOT));
                String[] parts = entry.file.split("/");
                // The name must be a single segment of letters, digits, _ and -, with a jpg, png
                // or webp extension. This keeps every path directly inside its theme folder. 64 <<
                // 20 is 67,108,864 bytes.
                if (parts.length != 2 || !java.util.Arrays.asList(GALLERY).contains(parts[0]) || !parts[1].matches("[A-Za-z0-9_-]+\\.(jpg|png|webp)")
                        || entry.size <= 0 || entry.size > 64 << 20 || !entry.sha256.matches("[0-9a-f]{64}"))
                    throw new IOException("Bad catalogue entry " + entry.file);
                // length() is 0 for an absent file, so absent or wrongly sized files are listed. A
                // file of the right size is taken as done without rechecking its hash.
                if (new File(folder(context), entry.file).length() != entry.size) entries.add(entry);
            }
        } catch (org.json.JSONException error) { throw new IOException("Bad catalogue", error); }
        return entries;
    }

    static long missingBytes(Context context) throws IOException {
        long total = 0;
        // Sum of the sizes still to fetch; this fetches the catalogue again, as download does.
        for (Entry entry : missing(context)) total += entry.size;
        return total;
    }

    /**
     * Each file is written to a .part file and renamed only when its size and SHA-256 match, so a
     * bad or partial file is deleted and files already completed are kept. The first failure stops
     * the download.
     */
    static void download(Context context, Progress progress) throws IOException {
        List<Entry> entries = missing(context);
        for (int i = 0; i < entries.size(); i++) {
            progress.update(i, entries.size());
            Entry entry = entries.get(i);
            File target = new File(folder(context), entry.file), part = new File(target.getPath() + ".part");
            // Only fails when the theme folder is absent and cannot be created.
            if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs()) throw new IOException("Cannot create " + target.getParent());
            try (OutputStream out = new FileOutputStream(part)) {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                // The limit is the expected size, so a longer answer fails while streaming. The
                // digest is updated as bytes are written.
                long size = fetch(HOST + entry.file, entry.size, new java.security.DigestOutputStream(out, digest));
                StringBuilder hex = new StringBuilder();
                for (byte b : digest.digest()) hex.append(String.format("%02x", b));
                // A shorter answer fails here on size, and different bytes fail on the hash.
                if (size != entry.size || !hex.toString().equals(entry.sha256)) throw new IOException("Rejected " + entry.file);
            } catch (IOException error) {
                // The .part file is removed on any failure. IOException is rethrown as it is, and
                // anything else, such as a missing digest algorithm, is wrapped.
                part.delete(); throw error;
            } catch (Exception error) {
                part.delete(); throw new IOException(error);
            }
            // Runs after the stream is closed, so the renamed file holds every written byte.
            if (!part.renameTo(target)) { part.delete(); throw new IOException("Cannot keep " + entry.file); }
        }
        // Reports completion even when nothing was missing, as 0 of 0.
        progress.update(entries.size(), entries.size());
    }

    static void removeDownloads(Context context) {
        delete(folder(context));
    }

    /**
     * Depth first, so each directory is emptied before its own delete. A failed delete is ignored.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    /**
     * Copies the answer into out and returns its length; more than limit bytes fail.
     */
    private static long fetch(String url, long limit, OutputStream out) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // 15 s to connect and 30 s between reads, in milliseconds.
        connection.setConnectTimeout(15000); connection.setReadTimeout(30000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + connection.getResponseCode() + " " + url);
            long count = 0; byte[] buffer = new byte[65536]; int read;
            try (InputStream in = connection.getInputStream()) {
                while ((read = in.read(buffer)) != -1) {
                    // Thread.interrupted clears the flag and ends the transfer between reads.
                    if (Thread.interrupted()) throw new InterruptedIOException("Cancelled");
                    // The running total is checked before writing. For example, with a 1 MiB
                    // limit, a chunk that takes the total past 1,048,576 bytes fails before any of
                    // it is written.
                    if ((count += read) > limit) throw new IOException("Too large " + url);
                    out.write(buffer, 0, read);
                }
            }
            return count;
        } finally {
            // The finally block disconnects on success and on every failure.
            connection.disconnect();
        }
    }
}
