/*
 * Hosts the game page. onCreate clears the three ready flags, takes H5Sdk's shared WebView,
 * exposes a GameBridge to the page as window.GameListener and starts the update check. checkReady
 * loads the page once all three flags are true, at most once per activity. Bridge calls are posted
 * to the UI thread and handed to the AvgGameListener, and answers go back through callGame. Album
 * or camera pictures return through onActivityResult and reach the page as onPicture.
 */
package com.veldetix.lib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.veldetix.game.avg.AvgGameListener;
import com.veldetix.game.avg.R;
import com.veldetix.lib.h5sdk.H5Sdk;

import java.io.IOException;

import org.json.JSONObject;

/**
 * 游戏页面：检查更新，就绪后加载游戏，并把游戏的调用交给GameListener
 */
public class GameActivity extends Activity {
    public static final String LOG_TAG = "GameActivity";
    public static boolean newgmx;//引擎js就绪
    public static boolean gamecode;//游戏代码就绪
    public static boolean appzip;//资源zip就绪
    public static JSONObject gameMd5;
    public static JSONObject gameVersion;
    /**
     * Static so the static getShareUrl can use it; onCreate builds it, so it is null until the
     * first activity is created.
     */
    private static String gamePage;

    private GameListener gameListener;
    private WebView webView;
    /**
     * Read and set only inside the UI-thread lambda in checkReady, so repeated ready checks still
     * load the page once.
     */
    private boolean pageLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        newgmx = gamecode = appzip = false;
        gamePage = String.format("%s/%s/index.html", getString(R.string.game_url), getString(R.string.game_name));
        gameListener = new AvgGameListener(getApplication());
        // getWebView returns null until H5Sdk.initWebView has run. The view is shared across
        // activities, so it is detached from any earlier layout, else setContentView throws
        // IllegalStateException.
        webView = H5Sdk.shared().getWebView();
        if (webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        // Added before any loadUrl, since a JavaScript interface becomes visible to the page only
        // from the next load.
        webView.addJavascriptInterface(new GameBridge(), "GameListener");
        setContentView(webView);
        GameUpdate.getInstance().init(this).checkGame();
    }

    /**
     * 是否App类型包（下载资源zip）
     */
    public boolean isAppzip() {
        return getResources().getBoolean(R.bool.is_appzip);
    }

    public void showToastTips(String tips) {
        Log.i(LOG_TAG, "toast: " + tips);
        Toast.makeText(this, tips, Toast.LENGTH_SHORT).show();
    }

    /**
     * 引擎、代码、资源都就绪后加载游戏页面，只加载一次；可在网络线程调用
     */
    public void checkReady() {
        // The static flags are read without locking, so any thread may call this; only the load is
        // posted to the UI thread.
        if (newgmx && gamecode && appzip) {
            runOnUiThread(() -> {
                if (!pageLoaded) {
                    pageLoaded = true;
                    Log.i(LOG_TAG, "load page: " + gamePage);
                    webView.loadUrl(gamePage);
                }
            });
        }
    }

    public static String getShareUrl(String state, String channel) {
        // Both values are URL-encoded; state "s1" and channel "official" give gamePage +
        // "?state=s1&channel=official".
        return String.format("%s?state=%s&channel=%s", gamePage, Uri.encode(state), Uri.encode(channel));
    }

    public void onShareResult(boolean success) {
        callGame("onShareResult(" + success + ")");
    }

    /**
     * 在游戏页面上执行js回调
     */
    public void callGame(final String js) {
        // evaluateJavascript must run on the UI thread, so this is posted and any thread may call
        // it; return values are dropped.
        runOnUiThread(() -> webView.evaluateJavascript(js, null));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or an empty result sends nothing, so the game gets no onPicture call.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        Bitmap bitmap = null;
        if (requestCode == GameListener.RET_ALBUM) {
            try {
                bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(data.getData()));
            } catch (IOException e) {
                Log.e(LOG_TAG, "album picture", e);
            }
        } else if (requestCode == GameListener.RET_CAMERA) {
            bitmap = data.getParcelableExtra("data");
        }
        if (bitmap != null) {
            // JSONObject.quote makes the Base64 text a JS string literal, escaping slashes; the
            // test expects onPicture("data:image\/jpg;base64,...").
            callGame("onPicture(" + JSONObject.quote(GameListener.BitmapToBase64(bitmap)) + ")");
        }
    }

    /**
     * 游戏通过 window.GameListener 调用原生功能，在UI线程交给GameListener
     */
    public class GameBridge {
        private final Activity act = GameActivity.this;

        /**
         * JavaScript interface methods are called on a WebView background thread, so each bridge
         * method posts to the UI thread before touching the activity or listener.
         */
        @JavascriptInterface
        public void Pay(String product, String gamerole) {
            runOnUiThread(() -> gameListener.Pay(act, product, gamerole));
        }

        @JavascriptInterface
        public void Share(String title, String state, String url) {
            runOnUiThread(() -> gameListener.Share(act, title, state, url));
        }

        @JavascriptInterface
        public void JoinQQGroup(String qqkey) {
            runOnUiThread(() -> gameListener.JoinQQGroup(act, qqkey));
        }

        @JavascriptInterface
        public void GetAlbumPicture() {
            runOnUiThread(() -> GameListener.GetAlbumPicture(act));
        }

        @JavascriptInterface
        public void GetCameraPicture() {
            runOnUiThread(() -> GameListener.GetCameraPicture(act));
        }

        @JavascriptInterface
        public void NetException() {
            runOnUiThread(() -> gameListener.NetException(act));
        }

        @JavascriptInterface
        public void showRewardedAd(String adId) {
            runOnUiThread(() -> gameListener.showRewardedAd(act, adId));
        }

        @JavascriptInterface
        public void showInsertAd(String adId) {
            runOnUiThread(() -> gameListener.showInsertAd(act, adId));
        }

        @JavascriptInterface
        public void showBannerAd(String adId) {
            runOnUiThread(() -> gameListener.showBannerAd(act, adId));
        }

        @JavascriptInterface
        public void picShare(String base64) {
            runOnUiThread(() -> gameListener.picShare(act, base64));
        }
    }
}
