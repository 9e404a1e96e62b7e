/*
 * Runs HttpClient against a local HttpServer on a free port. Its handlers cover a plain reply, an
 * echo, a chain of redirects, a 404 and a reply slower than the client's timeout. Each request
 * passes a caller value of 77 and a distinct request id. The result is read back as the matching
 * handleResponse line from the engine log, so the assertions check status, content type and body
 * as the engine receives them.
 */
package com.garvelin.httpclient;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import device.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest
{
    private HttpServer m_server;
    private String m_base;

    private static void answer(HttpExchange exchange, int status, String contentType, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // A length of -1 tells HttpServer there is no body; 0 would mean a chunked reply.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    @Before
    public void setUp() throws IOException
    {
        m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        m_server.createContext("/hello", e -> answer(e, 200, "text/plain", "hello " + e.getRequestMethod()));
        m_server.createContext("/echo", e -> answer(e, 200, e.getRequestHeaders().getFirst("Content-Type"),
            e.getRequestMethod() + " " + new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        // Each redirect points at the next: 301 goes to /moved302, 302 to /moved303, and 303 to
        // /hello, so /moved301 takes three hops.
        for (int status : new int[] {301, 302, 303})
            m_server.createContext("/moved" + status, e -> {
                e.getResponseHeaders().set("Location", m_base + (status == 303 ? "/hello" : "/moved" + (status + 1)));
                e.sendResponseHeaders(status, -1);
                e.close();
            });
        m_server.createContext("/missing", e -> answer(e, 404, "text/plain", "not here"));
        m_server.createContext("/stalled", e -> {
            try
            {
                // Sleeps past the 2000 ms timeout that request passes to the client.
                Thread.sleep(3000);
            }
            catch (InterruptedException ignored)
            {
            }
            answer(e, 200, "text/plain", "late");
        });
        m_server.start();
        m_base = "http://127.0.0.1:" + m_server.getAddress().getPort();
    }

    @After
    public void tearDown()
    {
        m_server.stop(0);
    }

    private static String request(String url, String contentType, String body, int reqId)
    {
        HttpClient.handleRequest(url, 2000, contentType, body == null ? null : body.getBytes(StandardCharsets.UTF_8), 77, reqId);
        // The request id sits in the prefix, so each call finds only its own reply.
        String prefix = "handleResponse(77, " + reqId + ", ";
        Device.waitForEngine(prefix);
        return Device.engineLog().stream().filter(l -> l.startsWith(prefix)).findFirst().orElse(null);
    }

    @Test
    public void requestsAnswerThroughHandleResponse()
    {
        assertEquals("handleResponse(77, 1, 200, text/plain, hello GET)", request(m_base + "/hello", null, null, 1));
        assertEquals("handleResponse(77, 2, 200, application/json, POST {\"a\":1})", request(m_base + "/echo", "application/json", "{\"a\":1}", 2));
    }

    @Test
    public void redirectsAreFollowedAndFailuresReported() throws IOException
    {
        assertEquals("handleResponse(77, 3, 200, text/plain, hello GET)", request(m_base + "/moved301", null, null, 3));
        assertEquals("handleResponse(77, 4, 404, text/plain, )", request(m_base + "/missing", null, null, 4));
        // A timed-out request reports status 9999, an empty type and a body of one NUL character.
        assertEquals("handleResponse(77, 6, 9999, , \0)", request(m_base + "/stalled", null, null, 6));

        // The port is read before stopping, so the last request targets a port nothing listens on,
        // and the refusal is reported the same way as the timeout.
        int closedPort = m_server.getAddress().getPort();
        m_server.stop(0);
        assertEquals("handleResponse(77, 5, 9999, , \0)", request("http://127.0.0.1:" + closedPort + "/hello", null, null, 5));
    }
}
