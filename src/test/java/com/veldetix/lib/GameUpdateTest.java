/*
 * Robolectric tests of the startup update flow against a MockWebServer bound to the port of
 * game_url. serve installs a dispatcher that answers the two version files and the listed paths,
 * records each requested path and returns 404 for the rest. Each test then launches GameActivity
 * through launch, which polls until the WebView has loaded a URL. Assertions check cached files,
 * toasts, the "setting" preferences and what the WebViewClient serves from cache; GameListenerTest
 * reuses launch.
 */
package com.veldetix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.veldetix.game.avg.R;
import com.veldetix.lib.h5sdk.H5Sdk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app starts, checks the game server (a MockWebServer on game_url's port) for updates and shows the game page.
 */
@RunWith(RobolectricTestRunner.class)
public class GameUpdateTest {
    /**
     * Started only by serve, so tests that never call it leave the game server unreachable.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Thread-safe because the dispatcher runs on server threads while the test thread reads the
     * list.
     */
    private final List<String> requested = new CopyOnWriteArrayList<>();
    private String gameUrl;

    @Before
    public void setUp() {
        ShadowLog.stream = System.out;
        gameUrl = RuntimeEnvironment.getApplication().getString(R.string.game_url);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** serves the version files and each file of {@code files} (path → body); everything else is 404 */
    private void serve(String version, Object... files) throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getRequestUrl().encodedPath();
                requested.add(path);
                System.out.println("game server: " + request.getPath());
                if (path.equals("/avg/gameVersionMd5.js")) {
                    // A fixed md5 map that the first test expects saved in the cache as
                    // gameVersionMd5.js.
                    return new MockResponse().setBody("{\"newgmx.js\":\"e1\"}");
                }
                if (path.equals("/avg/gameVersion.js")) {//after the md5 answer, which the update saves
                    return new MockResponse().setBody(version).setHeadersDelay(300, TimeUnit.MILLISECONDS);
                }
                // files alternates path and body: each even index is a path and the next item its
                // String or byte[] body.
                for (int i = 0; i < files.length; i += 2) {
                    if (path.equals(files[i])) {
                        Object body = files[i + 1];
                        return new MockResponse().setBody(body instanceof byte[] ? new Buffer().write((byte[]) body) : new Buffer().writeUtf8((String) body));
                    }
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        // Binds to game_url's port so the app's own URLs reach this server; start throws if the
        // port is taken.
        server.start(Uri.parse(gameUrl).getPort());
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times, 20 ms apart (about 10 s), idling the main looper each round so
        // posted UI work such as loadUrl runs.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** launches the app's GameActivity and waits until it shows the game page */
    static GameActivity launch() throws InterruptedException {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        WebView webView = H5Sdk.shared().getWebView();
        // The page load happens in GameActivity.checkReady once all three ready flags are set.
        waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null);
        return activity;
    }

    private static String cached(String name) throws Exception {
        return new String(Files.readAllBytes(new File(H5Sdk.shared().getCachePath(), name).toPath()), "UTF-8");
    }

    private static String served(WebView webView, String url) throws Exception {
        // Calls the installed WebViewClient as the WebView would, so this exercises H5Sdk's cache
        // lookup; null means not cached.
        WebResourceResponse response = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, url);
        assertNotNull(url, response);
        return new String(response.getData().readAllBytes(), "UTF-8");
    }

    @Test
    public void launchCachesUpdatesAndShowsGamePageFromCache() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // Entry paths are relative to the cache root, so this one lands at
            // avg_game/res/bg.json.
            out.putNextEntry(new ZipEntry("avg_game/res/bg.json"));
            out.write("{\"bg\":1}".getBytes("UTF-8"));
        }
        // Versions newgmx 2, gamecode 3 and zip 1.5 with two code files; the served paths show
        // game.ext.js fetched as game.ext.ip.js but cached under its listed name, and the zip
        // fetched as appzip/res.1.5.zip.
        serve("{\"newgmx\":2,\"gamecode\":3,\"zip\":1.5,\"files\":[\"main.js\",\"game.ext.js\"]}",
                "/avg_game/newgmx.js", "engine();",
                "/avg_game/main.js", "main();",
                "/avg_game/game.ext.ip.js", "ext();",
                "/veldetix/avg_roleanim/packed/roleInfo.js", "roles();",
                "/avg_game/appzip/res.1.5.zip", zip.toByteArray());

        launch();
        WebView webView = H5Sdk.shared().getWebView();

        assertEquals(gameUrl + "/avg/index.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals("engine();", cached("avg_game/newgmx.js"));
        assertEquals("main();", cached("avg_game/main.js"));
        assertEquals("ext();", cached("avg_game/game.ext.js"));
        assertEquals("roles();", cached("veldetix/avg_roleanim/packed/roleInfo.js"));
        assertEquals("{\"newgmx.js\":\"e1\"}", H5Sdk.shared().getCacheMd5());
        // Zip version 1.5 ends up as a float under zip.version in the "setting" preferences.
        assertEquals(1.5f, RuntimeEnvironment.getApplication().getSharedPreferences("setting", Context.MODE_PRIVATE).getFloat("zip.version", 0), 0);
        // The query string is ignored in the cache lookup, so ?v=7 still hits the cached engine.
        assertEquals("engine();", served(webView, gameUrl + "/avg_game/newgmx.js?v=7"));
        assertEquals("{\"bg\":1}", served(webView, gameUrl + "/avg_game/res/bg.json"));
    }

    @Test
    public void missingZipIsReportedAndItsVersionNotRecorded() throws Exception {
        // zip 1.5 is listed but res.1.5.zip is not served, so its download gets 404.
        serve("{\"newgmx\":2,\"gamecode\":3,\"zip\":1.5,\"files\":[]}",
                "/avg_game/newgmx.js", "engine();",
                "/veldetix/avg_roleanim/packed/roleInfo.js", "roles();");

        launch();

        assertTrue(ShadowToast.showedToast("下载资源包异常！!"));
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("setting", Context.MODE_PRIVATE).contains("zip.version"));
    }

    @Test
    public void versionWithoutFieldsStillStartsTheGame() throws Exception {
        // Only newgmx is given; the missing gamecode, zip and files fields make the check report
        // failure, yet the page still loads.
        serve("{\"newgmx\":2}");
        launch();
        assertEquals("检测游戏更新失败!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreachableServerStillStartsTheGame() throws Exception {
        // serve is never called, so nothing listens on the port and every request fails.
        launch();
        assertEquals("检测游戏更新失败!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void engineGoneClearsRecordedVersions() throws Exception {
        // Records versions 2 and 3 as installed before launch, with no game server running.
        RuntimeEnvironment.getApplication().getSharedPreferences("setting", Context.MODE_PRIVATE)
                .edit().putInt("gmx.version", 2).putInt("gmc.version", 3).commit();
        launch();
        assertTrue(ShadowToast.showedToast("游戏资源被清理，重新更新中..."));
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("setting", Context.MODE_PRIVATE).contains("gmc.version"));
    }

    @Test
    public void codeFileOutsideTheGameFolderIsNotFetched() throws Exception {
        // A files entry that climbs out of the game folder with ../ must be rejected before any
        // request.
        serve("{\"newgmx\":2,\"gamecode\":3,\"zip\":1.0,\"files\":[\"../x.js\"]}",
                "/avg_game/newgmx.js", "engine();",
                "/veldetix/avg_roleanim/packed/roleInfo.js", "roles();");

        launch();

        assertEquals("更新代码出现异常!", ShadowToast.getTextOfLatestToast());
        // requested holds every path the server saw, so this proves x.js was never asked for; the
        // file check proves nothing was written outside the cache.
        assertFalse(requested.toString(), requested.stream().anyMatch(p -> p.endsWith("/x.js")));
        assertFalse(new File(H5Sdk.shared().getCachePath(), "../x.js").exists());
    }
}
