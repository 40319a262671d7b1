/*
 * Runs one statistics fetch per execution. doInBackground turns the stream URL into the page URL,
 * reads the page up to a cap and parses it into a ListenerStats. On any failure it returns null
 * and leaves a code in errorCode. onPostExecute then reads errorCode and streamUrl, so the two
 * methods share state through the instance's fields.
 */
package com.privomex.Wisin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's listener statistics from its Shoutcast-style statistics page,
 * scheme://host:port/7.html, whose body is "CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG TITLE"
 * (the song title may itself hold commas). Results arrive on the main thread.
 */
public class MetadataTask extends TrackInfoTask<String> {
    /**
     * The page could not be fetched: no connection, a read error or an HTTP status other than 200.
     */
    static final int ERROR_NOT_FETCHED = -1;
    /**
     * The URL is not one a page can be fetched from, or the fetch failed in another way.
     */
    private static final int ERROR_OTHER = -2;
    /**
     * The page was fetched but is not a statistics page.
     */
    static final int ERROR_NOT_PARSED = -3;

    /**
     * Longer pages are not statistics pages; the cap also ends the read when a server answers
     * with its audio stream instead.
     */
    private static final int MAX_PAGE_CHARS = 16384;

    /**
     * Both methods are called from onPostExecute. A failure calls onError and then onResult.
     */
    public interface ResultListener {
        void onResult(ListenerStats stats);

        /**
         * @param streamUrl the stream URL whose statistics could not be had. The screens keep it for
         *     codes -1 and -3 and then show that stream's info without fetching again.
         * @param code -1 the page could not be fetched, -3 it was fetched but is not a statistics
         *     page, -2 any other failure (e.g. a URL no page can be fetched from).
         */
        void onError(String streamUrl, int code);
    }

    private final ResultListener listener;
    /**
     * Written by doInBackground and read by onPostExecute.
     */
    private String streamUrl;
    /**
     * Meaningful only when the background result is null. Every path that returns null sets it
     * first.
     */
    private int errorCode;

    public MetadataTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... urls) {
        // Only the first URL is used. It is kept so that onError can report it.
        streamUrl = urls[0];
        HttpURLConnection connection = null;
        try {
            URL url = new URL(streamUrl);
            URL statsUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
            connection = (HttpURLConnection) statsUrl.openConnection();
            // Allows 15 s to connect and 15 s for each read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Shoutcast servers send the page rather than the stream only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200 counts as "not fetched". disconnect still runs in the
            // finally block.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_NOT_FETCHED;
                return null;
            }
            String page = readPage(connection);
            ListenerStats stats = parse(page);
            // A null from parse means the body is not the seven-field line.
            if (stats == null) {
                errorCode = ERROR_NOT_PARSED;
            }
            // On success, errorCode is never read.
            return stats;
        } catch (MalformedURLException e) {
            errorCode = ERROR_OTHER;
        } catch (IOException e) {
            errorCode = ERROR_NOT_FETCHED;
        } catch (RuntimeException e) {
            errorCode = ERROR_OTHER;
        } finally {
            // Runs on every path, including the early return for a non-200 status.
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached only after a caught exception, with errorCode already set.
        return null;
    }

    /**
     * A failure is reported to onError, then as ListenerStats.empty() to onResult, so the info
     * dialog opens with the item's own title and description, as it does for a stream whose
     * statistics already failed.
     */
    @Override
    protected void onPostExecute(Object result) {
        // Null is the failure signal, because every failure path in doInBackground returns null.
        if (result == null) {
            listener.onError(streamUrl, errorCode);
            listener.onResult(ListenerStats.empty());
        } else {
            listener.onResult((ListenerStats) result);
        }
    }

    /**
     * The charset named by the Content-Type header, else ISO-8859-1, which these servers use.
     */
    private static String readPage(HttpURLConnection connection) throws IOException {
        String charset = "ISO-8859-1";
        String contentType = connection.getContentType();
        if (contentType != null) {
            int index = contentType.toLowerCase(Locale.US).indexOf("charset=");
            if (index >= 0) {
                // Takes the text after "charset=" up to the next ';', trimmed and unquoted:
                // text/html; charset="UTF-8" gives UTF-8. A name Java does not know makes
                // InputStreamReader throw UnsupportedEncodingException, an IOException, which is
                // reported as not fetched.
                charset = contentType.substring(index + 8).split(";")[0].trim().replace("\"", "");
            }
        }
        InputStream in = connection.getInputStream();
        try {
            Reader reader = new InputStreamReader(in, charset);
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[1024];
            int count;
            // The cap is checked before each read, so the text can exceed MAX_PAGE_CHARS by up to
            // 1023 chars. For example, 16383 chars plus one full buffer gives 17407.
            while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {
                page.append(buffer, 0, count);
            }
            return page.toString();
        } finally {
            in.close();
        }
    }

    /**
     * Example: "<html><body>3,1,5,32,2,128,Artist - Song, Live</body></html>" gives 3 current,
     * status 1, peak 5, max 32, 2 unique, 128 kbit/s and "Artist - Song, Live". Null when the body
     * is not seven comma-separated fields with six numbers first.
     */
    private static ListenerStats parse(String page) {
        // The tags are found in a lower-cased copy, so "<BODY>" and "</Body>" match. The text
        // itself is cut from the original page.
        String lower = page.toLowerCase(Locale.US);
        int tag = lower.indexOf("<body");
        // Starts after the '>' that closes the body tag, so attributes such as <body bgcolor=...>
        // are skipped. With no body tag, the whole page is used.
        int start = tag >= 0 ? lower.indexOf('>', tag) + 1 : 0;
        // The search starts at start. A missing closing tag takes the text to the end of the page.
        int end = lower.indexOf("</body>", start);
        String body = page.substring(start, end >= 0 ? end : page.length()).trim();
        // A limit of 7 keeps any further commas inside the last field, the title. A body with
        // fewer than six commas gives fewer than seven fields.
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            // A blank or non-numeric value in any of the first six fields throws
            // NumberFormatException, which is turned into null below.
            return new ListenerStats(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
