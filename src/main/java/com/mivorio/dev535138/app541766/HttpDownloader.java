package com.mivorio.dev535138.app541766;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/**
 * Opens HTTP connections for FileDownloader and copies a response body into a file.
 */
final class HttpDownloader {
    /**
     * Told of a download's size and progress; onProgress returns true to stop the transfer.
     */
    interface DownloadCallback {
        boolean onProgress(long progressBytes);

        int getBufferSize();

        void setTotalSize(long totalBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Connects to url, asking for the accept type and sending the extra headers, if any. A
     * response of 400 or more throws.
     */
    static HttpURLConnection openConnection(String url, String accept, Map<String, String> headers,
                                            int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setInstanceFollowRedirects(true);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        int code = connection.getResponseCode();
        if (code >= 400) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return connection;
    }

    /**
     * True when the response's content type, without its parameters, is one of types.
     */
    static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        int semicolon = contentType.indexOf(';');
        String mimeType = (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim();
        for (String type : types) {
            if (type.equalsIgnoreCase(mimeType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response body to file. A transfer that fails or is stopped leaves no file.
     */
    static void download(HttpURLConnection connection, File file, DownloadCallback callback) throws IOException {
        callback.setTotalSize(connection.getContentLengthLong());
        boolean complete = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[callback.getBufferSize()];
            long total = 0;
            int count;
            boolean stopped = false;
            while (!stopped && (count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
                total += count;
                stopped = callback.onProgress(total);
            }
            complete = !stopped;
        } finally {
            connection.disconnect();
            if (!complete) {
                file.delete();
            }
        }
    }
}
