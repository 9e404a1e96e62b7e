/*
 * Runs HTTP requests for native code on background threads and returns each result through the
 * native handleResponse callback. handleRequest follows a few 301/302/303 redirects, reads the
 * whole body into memory and reports status, content type and bytes with the caller's context and
 * request id. Malformed URLs and connection errors go through fail instead.
 */
package com.garvelin.httpclient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpClient {
    private static final int MaxRedirectTries = 5;

    /**
     * Implemented natively; context and reqId come back unchanged so the native side can match
     * each reply to its request.
     */
    private static native void handleResponse(long context, int reqId, int responseCode, String contentType, byte[] body);

    // Reports a failed request to native code with the pseudo status 9999.
    private static void fail(long context, int reqId) {
        handleResponse(context, reqId, 9999, "", new byte[]{0});
    }

    /**
     * Returns at once, and the callback runs on the new worker thread. A null contentType or body
     * leaves that part of the request unset.
     */
    static void handleRequest(final String url, final int timeout_ms, final String contentType, final byte[] body, final long context, final int reqId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    try {
                        String request_url = url;
                        // At most five connections are opened; if the fifth still answers with a
                        // redirect, that redirect response is the one reported.
                        for (int redirects = 0; redirects < MaxRedirectTries; redirects++) {
                            connection = (HttpURLConnection) new URL(request_url).openConnection();
                            connection.setConnectTimeout(timeout_ms);
                            connection.setReadTimeout(timeout_ms);
                            if (contentType != null) {
                                connection.setRequestProperty("Content-Type", contentType);
                            }
                            // Enabling output makes HttpURLConnection send the body, turning a
                            // default GET into a POST.
                            if (body != null) {
                                connection.setDoOutput(true);
                                connection.getOutputStream().write(body);
                            }

                            int status = connection.getResponseCode();
                            // Only these three codes are followed, so 307, 308 and all others end
                            // the loop. Each retry resends the same headers and body.
                            if (status == 302 ||
                                    status == 301 ||
                                    status == 303) {
                                request_url = connection.getHeaderField("Location");
                                connection.disconnect();
                            } else {
                                break;
                            }
                        }

                        ByteArrayOutputStream bodyData = new ByteArrayOutputStream();
                        try {
                            InputStream iStr = connection.getInputStream();
                            byte[] buffer = new byte[4096];
                            int bytesRead = 0;
                            while ((bytesRead = iStr.read(buffer)) > 0) {
                                bodyData.write(buffer, 0, bytesRead);
                            }
                        } catch (IOException e) {}

                        handleResponse(context, reqId, connection.getResponseCode(), connection.getContentType(), bodyData.toByteArray());
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                } catch (MalformedURLException e) {
                    fail(context, reqId);
                } catch (IOException e) {
                    fail(context, reqId);
                }
            }
        }).start();
    }
}
