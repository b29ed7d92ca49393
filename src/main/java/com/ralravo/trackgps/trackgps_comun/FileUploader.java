/*
 * Uploads a file to one URL in resumable pieces. upload first checks for an active network, then
 * posts an empty body to learn the server's offset. It hands that offset and a ChunkProcessor to
 * FileUtils.procesarFileInChunks, which POSTs each chunk with a Content-Range header. Every
 * request carries the caller's headers and the shared timeout, and each call to upload asks the
 * server for its offset again.
 */
package com.ralravo.trackgps.trackgps_comun;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import es.telsaro.android.lib.common.http.AbstractHttpConnectionManager;
import es.telsaro.android.lib.common.http.HttpConnectionParams;
import es.telsaro.android.lib.common.http.HttpResponse;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.Set;

public class FileUploader {
    /**
     * These are sentinel results of getOffsetFromServer. Only the timeout value makes upload give
     * up; the error value is passed on to FileUtils as the offset, and being negative it makes
     * reading start at byte 0.
     */
    private static final long ERROR_GET_OFFSET_FROM_SERVER = -1;
    private static final long TIMEOUT_GET_OFFSET_FROM_SERVER = -2;
    private final Context context;
    private final File file;
    private final String url;
    private final FileUploaderConnectionManager connectionManager;
    private static final int TIMEOUT = 30000;

    private static class FileUploaderConnectionManager extends AbstractHttpConnectionManager {
        private final Map<String, String> headers;

        private FileUploaderConnectionManager(final Map<String, String> headers) {
            super();
            this.headers = headers;
        }

        /**
         * Starts a fresh builder on every call, so a header set for one request, such as
         * Content-Range, does not carry over to the next; the header map may be null and is read
         * again each time.
         */
        private HttpConnectionParams.HttpConnectionParamsBuilder getBaseBuilder() {
            final HttpConnectionParams.HttpConnectionParamsBuilder result =
                    new HttpConnectionParams.HttpConnectionParamsBuilder().setTimeout(TIMEOUT);

            if (headers != null) {
                final Set<String> headerNames = headers.keySet();

                for (final String headerName : headerNames) {
                    result.setHeader(headerName, headers.get(headerName));
                }
            }
            return result;
        }

        @Override
        protected HttpConnectionParams getDefaultParamsGet() {
            return getBaseBuilder().setRequestMethod(HttpConnectionParams.RequestMethod.GET).build();
        }

        @Override
        protected HttpConnectionParams getDefaultParamsPost() {
            return getBaseBuilder().setRequestMethod(HttpConnectionParams.RequestMethod.POST).build();
        }

        @Override
        protected HttpConnectionParams getDefaultParamsPut() {
            return getBaseBuilder().setRequestMethod(HttpConnectionParams.RequestMethod.PUT).build();
        }

        @Override
        protected HttpConnectionParams getDefaultParamsDelete() {
            return getBaseBuilder().setRequestMethod(HttpConnectionParams.RequestMethod.DELETE).build();
        }

        @Override
        protected boolean isLogEnabled() {
            return true;
        }

        @Override
        protected void log(final String tag, final String msg) {
            Log.d(tag, msg);
        }

        @Override
        protected void err(final String tag, final String msg) {
            Log.e(tag, msg);
        }
    }

    /**
     * A null file or URL is rejected at once; context is not checked here, but upload needs it
     * non-null to query connectivity.
     */
    public FileUploader(final Context context, final File file, final String url,
            final Map<String, String> headers) {
        if (file == null) {
            throw new NullPointerException("El fichero a enviar es null");
        }

        if (url == null) {
            throw new NullPointerException("La URL es null");
        }

        this.context = context;
        this.file = file;
        this.url = url;

        this.connectionManager = new FileUploaderConnectionManager(headers);
    }

    /**
     * Sube el fichero al servidor a partir del offset determinado.
     */
    public boolean upload(final int maxChunkSize) {
        // The size becomes the length of the read buffer in FileUtils, so zero or negative values
        // are refused.
        if (maxChunkSize <= 0) {
            throw new IllegalArgumentException(
                    "El tamano maximo de cada parte debe ser un no positivo.");
        }

        if (!isConnected()) {
            return false;
        }

        final long offset = getOffsetFromServer();

        // Only a timeout postpones the upload; an error result of -1 falls through and the file is
        // sent from its start.
        if (offset == TIMEOUT_GET_OFFSET_FROM_SERVER) {
            Log.d(getClass().getName(), "timeout getting offset from server. Upload delayed.");
            return false;
        }

        final ChunkProcessor chunkProcessor = new ChunkProcessor() {
            @Override
            public boolean processChunk(long startPos, long endPos, long length, byte[] chunk) {
                // Positions are inclusive and followed by the total length: a 100-byte chunk
                // starting at 500 in a 1000-byte file gives 500-599/1000.
                final String range = startPos + "-" + endPos + "/" + length;

                Log.d(getClass().getName(),
                        "Uploading chunk: " + range + "; length: " + chunk.length);

                final HttpConnectionParams params = connectionManager.getBaseBuilder()
                        .setRequestMethod(HttpConnectionParams.RequestMethod.POST)
                        .setHeader("Content-Range", range).build();

                final HttpResponse response = connectionManager.post(url, chunk, params);
                // Only HTTP 200 counts as accepted; any other code makes FileUtils stop and return
                // false.
                return response.getResponseCode() == HttpURLConnection.HTTP_OK;
            }
        };

        // True only when every remaining chunk was accepted, or when the offset is already at or
        // past the end of the file.
        return FileUtils.procesarFileInChunks(file, offset, maxChunkSize, chunkProcessor);
    }

    /**
     * @return <code>true</code> si el dispositivo tiene algún tipo de conectividad.
     */
    private boolean isConnected() {
        boolean result = false;
        final ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = cm.getActiveNetworkInfo();

        if (info != null && info.isAvailable() && info.isConnected()) {
            result = true;
        }
        return result;
    }

    /**
     * Obtiene el offset desde el servidor.
     */
    private long getOffsetFromServer() {
        try {
            // An empty POST to the upload URL is the offset query; its reply body is parsed in the
            // same start-end/length form used for chunks.
            final HttpResponse response = connectionManager.post(url, new byte[0]);

            if (response.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return parseOffset(new String(response.getData()));
            } else if (response.getResponseMessage() != null
                    && response.getResponseMessage().toLowerCase().indexOf("timed out") >= 0) {
                // A non-200 reply whose message contains "timed out" in any letter case is
                // reported as a timeout rather than as an error.
                return TIMEOUT_GET_OFFSET_FROM_SERVER;
            }
        } catch (final Exception e) {
            // Any exception, including a reply that parseOffset cannot split or parse, ends as
            // ERROR_GET_OFFSET_FROM_SERVER.
            System.err.println("[FileUploader] Error getting offset from server: " + e);
        }
        return ERROR_GET_OFFSET_FROM_SERVER;
    }

    /**
     * Parsea el offset recibido desde el servidor.
     */
    private long parseOffset(final String receivedRange) {
        System.out.println("[FileUploader] Offset received from server: \"" + receivedRange + "\".");
        // Takes the text before the first '/' and the number after the first '-', then adds one: a
        // reply of 0-499/1000 gives 500, the next byte to send.
        final String range = receivedRange.substring(0, receivedRange.indexOf('/'));
        final String startPos = range.substring(range.indexOf('-') + 1);
        return Long.parseLong(startPos) + 1;
    }
}
