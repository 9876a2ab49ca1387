/*
 * Base class for a game host's platform hooks: subclasses must supply payment and a channel id,
 * and may override the empty ad, network and picture-share hooks. Static helpers hash strings,
 * launch the gallery or camera with the request codes below, and turn a bitmap into a JPEG data
 * URI. Share builds a bottom popup from two specific installed send targets. When one is tapped,
 * it launches that target and reports success to the hosting GameActivity one second later. Share
 * must therefore be called on the UI thread with a GameActivity.
 */
package com.veldetix.lib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.veldetix.game.avg.R;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public abstract class GameListener {
    /**
     * Request codes handed to startActivityForResult, so the gallery and camera results can be
     * told apart in the activity's result callback.
     */
    public static final int RET_ALBUM = 100;
    public static final int RET_CAMERA = 101;

    /**
     * MD5加密
     *
     * @param str
     */
    public static String Md5(String str) {
        // Hashes the platform-default-charset bytes of str, so a null str throws before any digest
        // is made.
        try {
            // 生成一个MD5加密计算摘要
            MessageDigest md = MessageDigest.getInstance("MD5");
            // 计算md5函数
            md.update(str.getBytes());
            // digest()返回16字节的md5摘要，转为32位十六进制字符串（保留前导0）
            return String.format("%032x", new BigInteger(1, md.digest()));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when getInstance threw, so callers see an empty string rather than an
        // exception.
        return "";
    }

    /**
     * 打开相册
     */
    public static void GetAlbumPicture(Activity act) {
        // ACTION_PICK with only an image MIME type lets any gallery app answer, and the chosen
        // image's URI comes back under RET_ALBUM.
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setType("image/*");
        act.startActivityForResult(intent, RET_ALBUM);
    }

    /**
     * 打开摄像头
     */
    public static void GetCameraPicture(Activity act) {
        // When external storage is not mounted, nothing is launched and no RET_CAMERA result ever
        // arrives, so the caller gets no signal at all.
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED))//外存卡是否存在
        {
            //启动系统相机
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // No EXTRA_OUTPUT is given, so the camera returns only a small thumbnail bitmap in the
            // result data.
            act.startActivityForResult(intent, RET_CAMERA);
        }
    }

    /**
     * 转为base64并压缩
     *
     * @param bitmap
     */
    public static String BitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        // Quality 40 of 100 keeps the payload small, and the bitmap object itself is left
        // unchanged.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 40, outStream);//压缩图片
        byte[] bytes = outStream.toByteArray();//转为byte数组
        // Base64.DEFAULT inserts line breaks into long output, and the whole string is prefixed to
        // form a data URI.
        return String.format("data:image/jpg;base64,%s", Base64.encodeToString(bytes, Base64.DEFAULT));
    }

    /**
     * 【支付函数】
     * <p>
     * 开发者需要根据自己平台实现
     *
     * @param activity
     * @param product
     * @param gamerole
     */
    public abstract void Pay(Activity activity, String product, String gamerole);


    /**
     * 【返回渠道号】
     */
    public abstract String channel();

    /**
     * 【弹出分享窗口】
     *
     * @param activity
     * @param state
     */
    public void Share(final Activity activity, final String title, final String state, final String url) {
        // This probe intent only finds apps that accept plain-text sends; the intent actually sent
        // is built per click below.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        PackageManager packageManager = activity.getPackageManager();
        // 获取可以处理发送intent的应用
        List<ResolveInfo> activities = packageManager.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
        // With no send handler installed, the method returns without showing anything.
        if (!activities.isEmpty()) {

            final List<ResolveInfo> shareTargets = new ArrayList<>();
            ResolveInfo qqInfo = null;
            ResolveInfo wechatInfo = null;
            // 遍历所有应用，记录QQ和微信的分享入口
            for (ResolveInfo app : activities) {
                // The label only feeds the log line, because matching below is done on the
                // activity class name.
                String appName = app.activityInfo.loadLabel(activity.getPackageManager()).toString();
                Log.i(GameActivity.LOG_TAG, "Share: " + appName + "\t" + app.activityInfo.name);
                // The continue keeps a first-target match from also being tested against the
                // second name. A later match overwrites an earlier one, so the last matching entry
                // wins.
                if (app.activityInfo.name.equals("com.tencent.mobileqq.activity.JumpActivity")) {
                    qqInfo = app;
                    continue;
                }
                if (app.activityInfo.name.equals("com.tencent.mm.ui.tools.ShareImgUI")) {
                    wechatInfo = app;
                }
            }

            // The list always holds exactly two slots, possibly null: index 0 for the first target
            // and index 1 for the second. These indexes must line up with the child order in
            // sys_share_layout.
            shareTargets.add(qqInfo);
            shareTargets.add(wechatInfo);


            // The popup appears only when at least one of the two targets is installed.
            if (shareTargets.get(0) != null || shareTargets.get(1) != null) {
                View popupView = LayoutInflater.from(activity).inflate(R.layout.sys_share_layout, null);
                final PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                popupWindow.setTouchable(true);
                popupWindow.setOutsideTouchable(true);
                // A background drawable is set so that, together with setOutsideTouchable, a tap
                // outside dismisses the popup on older platform versions.
                popupWindow.setBackgroundDrawable(new BitmapDrawable());
                // The popup is anchored to the decor view at the bottom, horizontally centred, and
                // spans the full width per MATCH_PARENT.
                popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                // 设置事件监听器
                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A 100 ms scale from 90% to full size around the view's centre gives tap
                        // feedback.
                        ScaleAnimation animation = new ScaleAnimation(0.9f, 1f, 0.9f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        animation.setDuration(100);
                        v.startAnimation(animation);
                        // The tag is the slot index set in the loop below, so 0 or 1 selects the
                        // matching ResolveInfo.
                        int index = (int) v.getTag();
                        ResolveInfo info = shareTargets.get(index);
                        ActivityInfo appInfo = info.activityInfo;
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        // The send uses text/html with an explicit package and class, so it goes
                        // straight to the chosen activity without a chooser.
                        shareIntent.setType("text/html");
                        String appName = activity.getResources().getString(R.string.app_name);
                        // The text is the app name, a newline and a space, then the share URL
                        // built from state and this listener's channel().
                        String content = String.format("%s\n %s", appName, GameActivity.getShareUrl(state, channel()));

                        shareIntent.putExtra(Intent.EXTRA_TEXT, content);
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, appName);
                        shareIntent.setPackage(appInfo.packageName);
                        shareIntent.setClassName(appInfo.packageName, info.activityInfo.name);
                        activity.startActivity(shareIntent);

                        // The popup is dismissed right after launching. The delayed callback then
                        // reports success unconditionally after 1000 ms, because a plain
                        // startActivity gives no result back, and it casts activity to
                        // GameActivity.
                        popupWindow.dismiss();

                        // 延时 1 秒后回调分享结果
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ((GameActivity) activity).onShareResult(true);
                            }
                        }, 1000);
                    }
                };
                // 设置各个应用的图标和事件监听器，倒序遍历以免移除子视图后下标错位
                ViewGroup container = (ViewGroup) popupView;
                // Example: if only the first target exists, i=1 finds a null slot and child 1 is
                // removed, then i=0 gets tag 0, matching slot 0.
                for (int i = container.getChildCount() - 1; i >= 0; i--) {
                    if (shareTargets.get(i) == null) {
                        container.removeViewAt(i);
                        continue;
                    }
                    ViewGroup buttonContainer = (ViewGroup) container.getChildAt(i);
                    // Each child is expected to be a ViewGroup whose first child is the tappable
                    // ImageView, and the listener goes on that image rather than the whole cell.
                    ImageView button = (ImageView) buttonContainer.getChildAt(0);
                    button.setTag(i);
                    button.setOnClickListener(clickListener);
                }
            }
        }
    }

    /**
     * 是否有网络
     *
     * @param activity
     */
    public void NetException(Activity activity) {

    }


    /**
     * 显示激励视频
     *
     * @param adId
     */
    public void showRewardedAd(Activity activity, String adId) {

    }


    /**
     * 显示插页广告
     *
     * @param adId
     */
    public void showInsertAd(Activity activity, String adId) {

    }

    /**
     * 显示banner广告
     *
     * @param adId
     */
    public void showBannerAd(Activity activity, String adId) {

    }

    /**
     * 图片分享
     *
     * @param activity
     * @param base64
     */
    public void picShare(Activity activity, String base64) {

    }


    /**
     * Opens a group-join deep link for the given key, falling back to the built-in constant when
     * the key is null or empty. Any failure to start the activity, such as no app handling the
     * scheme, is caught and only logged.
     */
    public void JoinQQGroup(final Activity activity, final String qqkey) {
        Intent intent = new Intent();
        String key = qqkey;
        if (key == null || key.equals("")) {
            key = "YOUR_QQ_GROUP_KEY";
        }
        // The key is appended unencoded after an already percent-encoded web URL that ends in
        // k%3D.
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
