/*
 * Tests the extra package downloader of a started game against a local HttpServer. One endpoint
 * serves a 20-byte package and honours Range requests while m_serverResumes holds. Another sends
 * half its body and stalls until m_release opens. Each download is judged by the
 * nativeReportResult line it adds to the engine log: 1 for success, 2 when a download is refused
 * or aborted, and 3 when a Wi-Fi-only download finds no Wi-Fi. Wi-Fi state and free space come
 * from Robolectric shadows.
 */
package com.jaldevan.eos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.selrarix.gameframework.GameNetwork;
import com.sun.net.httpserver.HttpServer;

import device.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ExtraPackagesTest
{
    private static final byte[] PACKAGE = "0123456789abcdefghij".getBytes();

    private EOSActivity m_activity;
    private ExtraPackages m_packages;
    private HttpServer m_server;
    private String m_base;
    /**
     * When false, the server ignores Range and always answers 200 with the whole package.
     */
    private boolean m_serverResumes = true;
    /**
     * Holds back the second half of /slow.bin. tearDown opens it so that the handler thread does
     * not sit out its 5 second wait.
     */
    private final CountDownLatch m_release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception
    {
        m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        m_server.createContext("/package.bin", e -> {
            String range = e.getRequestHeaders().getFirst("Range");
            // Strips every non-digit, which reads an open-ended range such as bytes=10- as 10.
            int from = (range != null && m_serverResumes) ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
            // A range starting at or past the end, such as bytes=20- for this 20-byte package,
            // gets 416 and no body.
            if (from >= PACKAGE.length)
            {
                e.sendResponseHeaders(416, -1);
                e.close();
                return;
            }
            e.sendResponseHeaders(from > 0 ? 206 : 200, PACKAGE.length - from);
            try (OutputStream out = e.getResponseBody())
            {
                out.write(PACKAGE, from, PACKAGE.length - from);
            }
        });
        m_server.createContext("/slow.bin", e -> {
            // Announces 40 bytes, sends the first 20 and flushes. The download is then under way
            // but cannot finish until the latch opens or 5 seconds pass.
            e.sendResponseHeaders(200, 2 * PACKAGE.length);
            try (OutputStream out = e.getResponseBody())
            {
                out.write(PACKAGE);
                out.flush();
                m_release.await(5, TimeUnit.SECONDS);
                out.write(PACKAGE);
            }
            catch (InterruptedException ignored)
            {
            }
        });
        m_server.start();
        m_base = "http://127.0.0.1:" + m_server.getAddress().getPort();

        m_activity = Device.<EOSActivity>startGame().get();
        m_packages = m_activity.getExtraPackages();
    }

    @After
    public void tearDown() throws Exception
    {
        m_release.countDown();
        m_server.stop(0);
        Device.shutdown(m_activity);
    }

    private File target(String name)
    {
        return new File(m_packages.getBasePath(), name);
    }

    /** Downloads and waits for the result that reaches the engine. */
    private String download(File file, String url, boolean wifiOnly)
    {
        // Only lines added after this mark count, so a result from an earlier download is not
        // mistaken for this one.
        int mark = Device.engineLog().size();
        m_packages.startDownload(file.getAbsolutePath(), url, wifiOnly);
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end)
        {
            List<String> log = Device.engineLog();
            for (String line : log.subList(mark, log.size()))
                if (line.startsWith("nativeReportResult("))
                {
                    // A further 50 frames let other engine lines, such as the downloaded byte
                    // count, arrive before the caller looks for them.
                    Device.runFrames(50);
                    return line;
                }
            Device.runFrames(16);
        }
        return null;
    }

    private static void connectWifi(ConnectivityManager connectivity, boolean connected)
    {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // Clearing first leaves the one Wi-Fi network as the only network the connectivity manager
        // knows.
        shadowOf(connectivity).clearAllNetworks();
        shadowOf(connectivity).addNetwork(ShadowNetwork.newInstance(1), wifi);
    }

    @Test
    public void downloadWritesThePackageAndReportsToTheEngine() throws IOException
    {
        File file = target("package.bin");
        assertEquals("nativeReportResult(1)", download(file, m_base + "/package.bin", false));
        assertArrayEquals(PACKAGE, Files.readAllBytes(file.toPath()));
        assertTrue(Device.engineLog().contains("nativeReportDownloadedBytes(" + PACKAGE.length + ")"));
    }

    @Test
    public void partialDownloadsResumeWhereTheServerAllowsAndWholeFilesAreNotFetchedAgain() throws IOException
    {
        File file = target("resumed.bin");
        // Half the package, 10 bytes, is already on disk. The server answers a range from there
        // with 206 and the remaining bytes.
        Files.write(file.toPath(), Arrays.copyOf(PACKAGE, PACKAGE.length / 2));
        assertEquals("nativeReportResult(1)", download(file, m_base + "/package.bin", false));
        assertArrayEquals(PACKAGE, Files.readAllBytes(file.toPath()));
        // The server answers 416 to a range past the end of the file.
        assertEquals("nativeReportResult(1)", download(file, m_base + "/package.bin", false));
        assertArrayEquals(PACKAGE, Files.readAllBytes(file.toPath()));

        m_serverResumes = false;
        Files.write(file.toPath(), "xxxxxx".getBytes());
        // With Range ignored, a 200 carrying all 20 bytes replaces the six x's instead of being
        // appended to them.
        assertEquals("nativeReportResult(1)", download(file, m_base + "/package.bin", false));
        assertArrayEquals(PACKAGE, Files.readAllBytes(file.toPath()));
        // The server sends the whole file, as long as the one on disk.
        byte[] whole = "x".repeat(PACKAGE.length).getBytes();
        Files.write(file.toPath(), whole);
        assertEquals("nativeReportResult(1)", download(file, m_base + "/package.bin", false));
        // The file keeps its x's, so a file on disk that is as long as the whole reply is left as
        // it is.
        assertArrayEquals(whole, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void oneDownloadAtATimeAndAbortFailsForNow()
    {
        // Started without waiting, so the slow download holds the only slot.
        m_packages.startDownload(target("slow.bin").getAbsolutePath(), m_base + "/slow.bin", false);
        // A second download while one is running is refused with 2.
        assertEquals("nativeReportResult(2)", download(target("other.bin"), m_base + "/package.bin", false));
        m_packages.abortDownload();
        m_release.countDown();
        long end = System.currentTimeMillis() + 5000;
        // Waits up to 5 seconds for the running task to clear and for the aborted download to
        // report 2 as well.
        while ((ExtraPackages.s_runningDownloadTask != null || Device.engineLog().stream().filter("nativeReportResult(2)"::equals).count() < 2)
               && System.currentTimeMillis() < end)
            Device.runFrames(16);
        assertEquals(2, Device.engineLog().stream().filter("nativeReportResult(2)"::equals).count());
    }

    @Test
    public void wifiOnlyDownloadsNeedWifiAndTheHostAddressIsTheWifis() throws IOException
    {
        ConnectivityManager connectivity = (ConnectivityManager) m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        connectWifi(connectivity, false);
        assertNull(GameNetwork.staticGetHostNetworkAddress());
        // With Wi-Fi disconnected there is no host address, and a Wi-Fi-only download reports 3.
        assertEquals("nativeReportResult(3)", download(target("wifi.bin"), m_base + "/package.bin", true));

        connectWifi(connectivity, true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[] {(byte) 192, 0, 2, 10}));
        shadowOf((WifiManager) m_activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // Once Wi-Fi is connected with an address, the host address is that address as a dotted
        // string, and the same download succeeds.
        assertEquals("192.0.2.10", GameNetwork.staticGetHostNetworkAddress());
        assertEquals("nativeReportResult(1)", download(target("wifi.bin"), m_base + "/package.bin", true));
    }

    @Test
    public void basePathIsTheExtraPackagesFolderWithItsFreeBytes()
    {
        assertEquals(m_activity.getDir("extra-packages", Context.MODE_PRIVATE).getAbsolutePath(), m_packages.getBasePath());
        ShadowStatFs.registerStats(m_packages.getBasePath(), 100, 50, 40);
        // registerStats sets 100 total, 50 free and 40 available blocks. The free memory is the
        // available count times the block size, not the free count.
        assertEquals(40L * ShadowStatFs.BLOCK_SIZE, m_packages.getFreeMemory());
    }
}
