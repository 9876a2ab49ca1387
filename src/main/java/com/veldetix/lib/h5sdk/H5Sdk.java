/*
 * Keeps one process-wide game WebView and a file cache in h5cache under the app's cache folder.
 * initWebView must run first: it sets the cache path and game URL prefix and installs a
 * WebViewClient that answers requests under game_url from a cached file of the same relative path,
 * leaving others to the network. The cache fills through cacheResource (async OkHttp download),
 * addCacheZip and saveMD5File, all writing through save.
 */
package com.veldetix.lib.h5sdk;

import android.content.Context;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veldetix.game.avg.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * H5游戏容器：游戏WebView，以及游戏服务器文件的本地缓存
 */
public class H5Sdk {
    private static final String TAG = "H5Sdk";
    private static final String MD5_FILE = "gameVersionMd5.js";
    private static H5Sdk gShared;

    /**
     * Both callbacks are invoked on an OkHttp background thread, not the UI thread.
     */
    public interface ICacheResult {
        void OnSuccess(String result);

        void OnFailed(String msg);
    }

    private final OkHttpClient client = new OkHttpClient();
    private String cachePath;
    private String gameUrl;
    private WebView webView;

    public static H5Sdk shared() {
        if (gShared == null) {
            gShared = new H5Sdk();
        }
        return gShared;
    }

    /**
     * 创建游戏WebView，游戏服务器上已缓存的文件从缓存返回
     */
    public void initWebView(Context context) {
        cachePath = new File(context.getCacheDir(), "h5cache").getPath();
        // The trailing slash keeps the prefix test to paths inside game_url and leaves cache names
        // without a leading slash.
        gameUrl = context.getString(R.string.game_url) + "/";
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return cachedResponse(url);
            }
        });
    }

    public WebView getWebView() {
        return webView;
    }

    public String getCachePath() {
        return cachePath;
    }

    private WebResourceResponse cachedResponse(String url) {
        if (!url.startsWith(gameUrl)) {
            return null;
        }
        // Query and fragment are cut: gameUrl + "avg_game/newgmx.js?v=7" maps to cache file
        // "avg_game/newgmx.js", as GameUpdateTest checks.
        String name = url.substring(gameUrl.length()).split("[?#]")[0];
        File file = new File(cachePath, name);
        if (!file.isFile()) {
            return null;
        }
        try {
            Log.i(TAG, "from cache: " + name);
            String mime = URLConnection.guessContentTypeFromName(name);
            // guessContentTypeFromName returns null for extensions it can't map, hence the
            // octet-stream fallback.
            return new WebResourceResponse(mime != null ? mime : "application/octet-stream", "utf-8", new FileInputStream(file));
        } catch (IOException e) {
            // A FileNotFoundException, for example if the file vanished after the isFile check,
            // falls back to the network.
            return null;
        }
    }

    /**
     * 下载url到缓存目录下的path
     */
    public void cacheResource(String url, final String path, final ICacheResult result) {
        // enqueue returns at once; the file exists only when OnSuccess has been called.
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // Non-2xx answers such as 404 become failures, so an error body is never
                    // cached under path.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    File file = new File(cachePath, path);
                    // save writes the whole body before OnSuccess; a broken stream throws and
                    // takes the OnFailed path.
                    save(response.body().byteStream(), file);
                    Log.i(TAG, "cached: " + path);
                    result.OnSuccess(file.getPath());
                } catch (IOException e) {
                    Log.i(TAG, "cache failed: " + path + " " + e.getMessage());
                    result.OnFailed(e.getMessage());
                } finally {
                    response.close();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, "cache failed: " + path + " " + e.getMessage());
                result.OnFailed(e.getMessage());
            }
        });
    }

    /**
     * 把zip包里的文件加入缓存
     */
    public void addCacheZip(String zipPath) {
        try (ZipFile zip = new ZipFile(zipPath)) {
            // The canonical base ends with a separator, so entries like "../x" or "../h5cache2/x"
            // fail the startsWith check below instead of matching the "h5cache" prefix.
            String base = new File(cachePath).getCanonicalPath() + File.separator;
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File file = new File(cachePath, entry.getName());
                // Directory entries are skipped because save creates parent folders; entries
                // resolving outside the cache are skipped silently, and existing files are
                // overwritten.
                if (!entry.isDirectory() && file.getCanonicalPath().startsWith(base)) {
                    save(zip.getInputStream(entry), file);
                    Log.i(TAG, "cached from zip: " + entry.getName());
                }
            }
        } catch (IOException e) {
            // One IOException stops unpacking; files already written stay, and the caller only
            // gets the log line.
            Log.e(TAG, "addCacheZip: " + zipPath, e);
        }
    }

    public String getCacheMd5() {
        try {
            return new String(Files.readAllBytes(new File(cachePath, MD5_FILE).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    public void saveMD5File(String content, String name) {
        try {
            save(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), new File(cachePath, name));
        } catch (IOException e) {
            Log.e(TAG, "saveMD5File: " + name, e);
        }
    }

    private static void save(InputStream in, File file) throws IOException {
        file.getParentFile().mkdirs();
        // in is taken as a resource too, so both streams close even when copying fails.
        try (InputStream is = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = is.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        }
    }
}
