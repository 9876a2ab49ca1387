/*
 * Robolectric tests that drive GameActivity's JS bridge directly and check what reaches the page.
 * setUp launches the activity until its page is loaded and fetches the GameBridge it registered on
 * the shared WebView. Each test calls a bridge method, plays the other app or the user where
 * needed, and reads the WebView's last evaluated JavaScript.
 */
package com.veldetix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.veldetix.lib.h5sdk.H5Sdk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The game's calls through the JavaScript interface "GameListener" of the launched GameActivity, and their answers.
 */
@RunWith(RobolectricTestRunner.class)
public class GameListenerTest {
    private Activity activity;
    private WebView webView;
    private GameActivity.GameBridge game;

    @Before
    public void setUp() throws Exception {
        // Returning only after the page load means the bridge is registered and gamePage is set
        // for share links.
        activity = GameUpdateTest.launch();//with no game server: the update check fails fast
        webView = H5Sdk.shared().getWebView();
        // Tests run on the main thread, so each bridge method's runOnUiThread executes at once.
        game = (GameActivity.GameBridge) shadowOf(webView).getJavascriptInterface("GameListener");
    }

    @Test
    public void shareToQQSendsTheShareUrlAndAnswersTheGame() {
        ResolveInfo qq = new ResolveInfo();
        qq.activityInfo = new ActivityInfo();
        qq.activityInfo.packageName = "com.tencent.mobileqq";
        qq.activityInfo.name = "com.tencent.mobileqq.activity.JumpActivity";
        qq.activityInfo.nonLocalizedLabel = "QQ";
        // A single ACTION_SEND text handler gives the share popup exactly one target.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), qq);

        game.Share("title", "s1", "");
        // Each target in the popup is a ViewGroup whose first child is clicked below.
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        ViewGroup targets = (ViewGroup) popup.getContentView();
        assertEquals(1, targets.getChildCount());//no WeChat on the device
        ((ViewGroup) targets.getChildAt(0)).getChildAt(0).performClick();

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(qq.activityInfo.name, sent.getComponent().getClassName());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        // The text starts with a fixed line, not the "title" argument, and ends with the
        // getShareUrl link for state s1.
        assertTrue(text, text.startsWith("冒险游戏\n") && text.endsWith("/avg/index.html?state=s1&channel=official"));
        // Advances the main looper one second so delayed main-thread work, including the
        // onShareResult callback, runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("onShareResult(true)", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void joinQQGroupOpensTheGroupKeyOrTheDefaultOne() {
        // The key ends the URL-encoded data URI as "&k=<key>", seen as %26k%3D; an empty key gives
        // a default key.
        game.JoinQQGroup("abc");
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("%26k%3Dabc"));
        game.JoinQQGroup("");
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("%26k%3DYOUR_QQ_GROUP_KEY"));
    }

    @Test
    public void albumPictureReachesTheGameAsDataUrl() {
        game.GetAlbumPicture();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picture = Uri.parse("content://media/external/images/1");
        shadowOf(activity.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
        // receiveResult reuses the pick intent's request code, so onActivityResult takes the
        // RET_ALBUM branch and decodes the registered PNG.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));

        String js = String.valueOf(shadowOf(webView).getLastEvaluatedJavascript());
        // JSONObject.quote escapes the slash, hence "image\/jpg" in the expected JavaScript.
        assertTrue(js, js.startsWith("onPicture(\"data:image\\/jpg;base64,"));
    }

    @Test
    public void payAnswersUnpaid() {
        game.Pay("gems", "role1");
        // The result is whatever Billing.pay returns through AvgGameListener, here false.
        assertEquals("onPayResult(false)", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void md5KeepsLeadingZeros() {
        // The digest of "avg1" starts with 00, so a hex conversion that drops leading zeros would
        // give a shorter string.
        assertEquals("002ef4bdd896942704ea90977cf898c4", GameListener.Md5("avg1"));
    }
}
