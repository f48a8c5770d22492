/*
 * Runs scripts through RunJs.Run against a local HttpServer and checks the Post object's requests,
 * cookies, error handling and downloads. It also checks the script helpers for files, radios,
 * processes, network waiting, errors and stopping. setUp gives RunJs an activity and starts the
 * server, and tearDown stops it. answer echoes the method, raw query, body and the Referer, X-A
 * and Cookie headers joined by bars, and always sets two cookies.
 */
package com.evlaren.max.postdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ScriptsTest {
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        RunJs.activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Port 0 lets the system pick a free loopback port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Echoes the request; /missing answers 404 and /bad 400, each with its name as the body. */
    private void answer(HttpExchange exchange) throws java.io.IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) body.write(b);
        String text = exchange.getRequestMethod() + "|" + exchange.getRequestURI().getRawQuery() + "|" + body
                + "|" + exchange.getRequestHeaders().getFirst("Referer") + "|" + exchange.getRequestHeaders().getFirst("X-A")
                + "|" + exchange.getRequestHeaders().getFirst("Cookie");
        exchange.getResponseHeaders().add("Set-Cookie", "a=1");
        exchange.getResponseHeaders().add("Set-Cookie", "b=2");
        String path = exchange.getRequestURI().getPath();
        // /missing gives 404 and /bad gives 400, each with the path minus its slash as the body,
        // so a script sees missing or bad.
        int code = path.equals("/missing") ? 404 : path.equals("/bad") ? 400 : 200;
        // Bodies are sent as GBK bytes; the Down test reads the written file back as GBK.
        byte[] bytes = (code == 200 ? text : path.substring(1)).getBytes("GBK");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /**
     * Wraps body in a Main function, the entry the tests expect RunJs.Run to call.
     */
    private static String run(String body) {
        return RunJs.Run("function Main() {" + body + "}");
    }

    @Test
    public void postSendsQueryHeadersAndGathersCookies() {
        // PostData with a URL and data must send GET with the data as the query: method GET, query
        // q=1, empty body, Referer ref, X-A x and Cookie c=3. Setcookie then joins both Set-Cookie
        // values as a=1;b=2;.
        assertEquals("GET|q=1||ref|x|c=3 a=1;b=2;", run("Post.Referer='ref'; Post.Cookie='c=3';"
                + "Post.RequestHeaders.addEntry('X-A','x'); var r = Post.PostData('" + base + "/echo', 'q=1');"
                + "return r + ' ' + Post.Setcookie;"));
    }

    @Test
    public void postSendsFormItemsEncodedAndRawBodies() {
        // With Type set to PType.Post, form items are sent URL-encoded in GBK with spaces as +,
        // and Post('raw') sends raw as the body. The query and headers echo as null because this
        // script sets none.
        assertEquals("POST|null|w=%C4%E3%BA%C3+x|null|null|null POST|null|raw|null|null|null",
                run("Post.Url='" + base + "/f'; Post.Type=PType.Post; Post.PostItems.addEntry('w','你好 x');"
                        + "return Post.Post() + ' ' + Post.Post('raw');"));
    }

    @Test
    public void postReadsErrorBodiesAndReportsBadUrls() {
        // Error statuses must still return the body and leave iserr false. Only a malformed URL
        // sets iserr, returns empty text and gives a message starting with the asserted prefix.
        assertEquals("missing false bad false", run("var r = Post.PostData('" + base + "/missing', '') + ' ' + Post.iserr;"
                + "return r + ' ' + Post.PostData('" + base + "/bad', '') + ' ' + Post.iserr;"));
        String bad = run("var r = Post.PostData('nourl', ''); return r + '|' + Post.iserr + '|' + Post.LasterrMessage;");
        assertTrue(bad, bad.startsWith("|true|Url地址无效:"));
    }

    @Test
    public void downWritesTheBodyUnderExternalStorage() throws Exception {
        // Down sends GET with its data as the query and writes the reply body to the named file
        // under external storage. It returns true even for the 400 reply, whose body overwrites
        // the file.
        assertEquals("true", run("Post.Url='" + base + "/d'; return Post.Down('k=v', 'down.txt');"));
        File file = new File(Environment.getExternalStorageDirectory(), "down.txt");
        assertEquals("GET|k=v||null|null|null", new String(Files.readAllBytes(file.toPath()), "GBK"));
        assertEquals("true", run("Post.Url='" + base + "/bad'; return Post.Down('', 'down.txt');"));
        assertEquals("bad", new String(Files.readAllBytes(file.toPath()), "GBK"));
    }

    @Test
    public void scriptFunctionsGethostShowWait() {
        long start = System.currentTimeMillis();
        // wait takes seconds, so 0.3 must last at least 300 ms, and gethost keeps only the host.
        // The toast from show appears only after the main looper runs.
        assertEquals("a.b.c", run("show('hello'); wait(0.3); return gethost('http://a.b.c:8/x');"));
        assertTrue(System.currentTimeMillis() - start >= 300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void copyfiletoCopiesAndRefusesAnEmptySource() throws Exception {
        File from = File.createTempFile("from", ".txt");
        File to = new File(from.getParent(), from.getName() + ".copy");
        Files.write(from.toPath(), "data".getBytes());
        // A successful copy returns an empty string; an empty source path gives the err: text.
        assertEquals("", run("return copyfileto('" + from + "', '" + to + "');"));
        assertEquals("data", new String(Files.readAllBytes(to.toPath())));
        assertEquals("err:源文件未找到.", run("return copyfileto('', '" + to + "');"));
    }

    @Test
    public void setwifiAndSetgprsAskTheDevice() throws Exception {
        // The outcome is read from svc.wifi and svc.data in the temp directory, which must hold
        // disable or enable.
        String tmp = System.getenv().getOrDefault("TMPDIR", "/tmp");
        run("setwifi(false); setgprs(true); return '';");
        assertEquals("disable", new String(Files.readAllBytes(new File(tmp, "svc.wifi").toPath())).trim());
        assertEquals("enable", new String(Files.readAllBytes(new File(tmp, "svc.data").toPath())).trim());
        run("setwifi(true); return '';");
        assertEquals("enable", new String(Files.readAllBytes(new File(tmp, "svc.wifi").toPath())).trim());
    }

    @Test
    public void processFunctionsFindWaitForAndKillAProcess() throws Exception {
        String name = "pd_probe_" + System.nanoTime();
        // exec -a gives sleep a unique name, so the process search cannot match any other process.
        Process process = new ProcessBuilder("bash", "-c", "exec -a " + name + " sleep 30").start();
        try {
            Thread.sleep(300);
            assertEquals("true true", run("return processisexist('" + name + "') + ' ' + waitprocess('" + name + "');"));
            run("killbyname('" + name + "'); return '';");
            process.waitFor();
            // With waitProcess_time at 0, waitprocess answers at once for the ended process;
            // finally restores it to 20 so later tests keep that value.
            RunJs.waitProcess_time = 0;
            assertEquals("false false", run("return processisexist('" + name + "') + ' ' + waitprocess('" + name + "');"));
        } finally {
            RunJs.waitProcess_time = 20;
            process.destroy();
        }
    }

    @Test
    public void waitnetworkReturnsWhenConnectedAndTimesOut() {
        // waitnetwork must return true at once when connected, and false with no active network
        // and zero seconds. The last case checks that a null mobile entry does not stop Wi-Fi from
        // counting as connected.
        assertEquals("true", run("return waitnetwork(5);"));
        ConnectivityManager manager = (ConnectivityManager) RunJs.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals("false", run("return waitnetwork(0);"));
        // A Wi-Fi-only device has no mobile network info at all.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, manager.getActiveNetworkInfo());
        assertEquals("true", run("return waitnetwork(0);"));
    }

    @Test
    public void errorsComeBackAsErrText() {
        // A script without Main, or one that throws, must return text starting with err: instead
        // of raising.
        assertTrue(RunJs.Run("var x = 1;").startsWith("err:"));
        assertTrue(run("return undefinedName;").startsWith("err:"));
    }

    @Test
    public void stopEndsARunningScriptAndTheNextRunStartsCleared() throws Exception {
        final String[] result = new String[1];
        // Setting the static needstop must stop the endless run with the stop text. The next run
        // must start with the flag cleared, or ok would not come back.
        Thread thread = new Thread(() -> result[0] = run("while (true) {}"));
        thread.start();
        Thread.sleep(500);
        RunJs.needstop = true;
        thread.join(5000);
        assertEquals("err:脚本已停止", result[0]);
        assertEquals("ok", run("return 'ok';"));
    }
}
