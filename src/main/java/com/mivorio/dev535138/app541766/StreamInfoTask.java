package com.mivorio.dev535138.app541766;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's status page (/7.html: current listeners, stream
 * status, peak listeners, max listeners, unique listeners, bitrate and song title, separated by
 * commas) into a ShoutcastInfo.
 */
public class StreamInfoTask extends TrackInfoTask<String, ShoutcastInfo> {
    /** The status page couldn't be read. */
    public static final int ERROR_DOWNLOAD = -1;
    /** The status page doesn't hold a stream status. */
    public static final int ERROR_PARSE = -3;

    /**
     * Receives the stream's status, or the stream URL and the error code. A cancelled fetch
     * reports neither.
     */
    public interface DownloadListener2 {
        void onResult(ShoutcastInfo info);

        void onError(String url, int status);
    }

    private final DownloadListener2 listener;
    private String url;
    private int error;

    public StreamInfoTask(DownloadListener2 listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // Status pages answer browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_DOWNLOAD;
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                page = out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = ERROR_DOWNLOAD;
            return null;
        }
        ShoutcastInfo info = parse(page);
        if (info == null) {
            error = ERROR_PARSE;
        }
        return info;
    }

    /**
     * @return The status in the page's body, null if it holds none.
     */
    static ShoutcastInfo parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6];
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info != null) {
            listener.onResult(info);
        } else {
            listener.onError(url, error);
        }
    }
}
