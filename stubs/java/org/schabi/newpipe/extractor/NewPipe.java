// Replacement for the extractor library's NewPipe: keeps the Downloader every extractor fetches through.
package org.schabi.newpipe.extractor;

import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.downloader.Downloader;

import java.io.IOException;

public final class NewPipe {
    private static volatile Downloader downloader;

    private NewPipe() {
    }

    public static void init(Downloader d) {
        downloader = d;
    }

    /** Fetches url over plain HTTP (https:// becomes http://) and parses the answer as a JSON object. */
    public static JSONObject fetchJson(String url) throws IOException {
        Downloader d = downloader;
        if (d == null) {
            throw new IOException("NewPipe.init was not called");
        }
        String plain = url.startsWith("https://") ? "http://" + url.substring(8) : url;
        String body = d.download(plain);
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            throw new IOException("Bad answer from " + plain, e);
        }
    }
}
