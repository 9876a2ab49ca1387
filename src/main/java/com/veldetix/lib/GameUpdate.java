/*
 * Checks a remote server for newer game files and caches them, then sets readiness flags on
 * GameActivity and calls its checkReady. The singleton must be bound with init before checkGame,
 * which also creates the shared OkHttp client that downloadResZip uses. checkGame fetches a
 * per-file MD5 list and a version manifest in parallel. The manifest's three numbers are compared
 * with versions in the "setting" preferences to decide whether to fetch the resource zip, the
 * engine script and the game code. The failure paths handled here also mark their step ready, so
 * the game can start from whatever is cached.
 */
package com.veldetix.lib;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.veldetix.game.avg.R;
import com.veldetix.lib.h5sdk.H5Sdk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameUpdate {
    /**
     * Name of the preferences file that holds gmx.version, gmc.version and zip.version.
     */
    private static String SETTING = "setting";
    private static GameUpdate gInstance;
    /**
     * Assigned on the UI thread inside downloadResZip and cleared on message 0. Download callbacks
     * run on OkHttp threads and check it for null before posting.
     */
    private Handler handler;
    private ProgressDialog progressDialog;

    /**
     * Lazily creates the one shared instance, and the callbacks below reach the bound activity
     * through it.
     */
    public static GameUpdate getInstance() {
        if (gInstance == null) {
            gInstance = new GameUpdate();
        }
        return gInstance;
    }

    private GameUpdate() {
    }

    /**
     * 与activity产生联系
     * @param activity
     * return this
     */
    public GameUpdate init(GameActivity activity) {
        // Must run before checkGame or downloadResZip, since both dereference activity; the
        // activity is then held for the life of the singleton.
        this.activity = activity;
        return this;
    }

    GameActivity activity;

    /**
     * 更新检查失败时提示，并将对应步骤标记为就绪
     * @param tips 提示信息
     * @param newgmx 是否标记引擎js就绪
     * @param gamecode 是否标记游戏代码就绪
     * @param appzip 是否标记资源zip就绪
     */
    private void checkGameFail(final String tips, final boolean newgmx, final boolean gamecode, final boolean appzip) {
        // Toasts and checkReady must run on the UI thread, while the callers here are OkHttp
        // callbacks.
        activity.runOnUiThread(new Runnable() {//保证在Ui线程执行
            @Override
            public void run() {
                activity.showToastTips(tips);//根据tips显示问题
                // OR-ing with the current value can only set a flag, never clear it. For example,
                // checkGameFail(msg, false, true, false) marks game code ready and leaves the
                // engine and zip flags as they were.
                GameActivity.newgmx = newgmx || GameActivity.newgmx;
                GameActivity.gamecode = gamecode || GameActivity.gamecode;
                GameActivity.appzip = appzip || GameActivity.appzip;
                getInstance().activity.checkReady();
            }
        });
    }

    OkHttpClient client;

    /**
     * 检查游戏更新
     * 请求两次，一次是游戏版本md5，一次是游戏版本js
     * 按版本号决定是否下载zip资源包、引擎js和游戏代码
     */
    public void checkGame() {
        // One client is reused for every request, including the zip download.
        if (client == null) {
            client = new OkHttpClient();
        }

        //本地引擎文件被删除，则清除记录的版本号
        if (activity.getSharedPreferences(SETTING, Context.MODE_PRIVATE).getInt("gmx.version", 0) != 0 &&
                !new File(String.format("%s/avg_game/newgmx.js", H5Sdk.shared().getCachePath())).exists()) {

            // If a version is recorded but newgmx.js is gone from the cache, both script versions
            // are forgotten. The comparisons below then force a fresh engine and code download,
            // while zip.version is kept.
            activity.getSharedPreferences(SETTING, Context.MODE_PRIVATE)
                    .edit()
                    .remove("gmx.version")
                    .remove("gmc.version")
                    .apply();
            activity.showToastTips("游戏资源被清理，重新更新中...");
        }

        // The base server URL and game folder name come from string resources.
        final String url = getMetaData(R.string.game_url);
        final String gameName = getMetaData(R.string.game_name);


        // The millisecond timestamp query defeats HTTP caching. This request and the next run
        // concurrently, so gameMd5 may still be null when the manifest callback reads it.
        Request request = new Request.Builder().url(String.format("%s/%s/gameVersionMd5.js?v=%d", url, gameName, new Date().getTime())).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String content = response.body().string();
                    Log.i("response", content);
                    // A non-JSON body is only logged, and a network failure is ignored, so the
                    // update never waits on this file.
                    GameActivity.gameMd5 = new JSONObject(content);//保存请求的md5
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
            }
        });
        // This manifest drives the whole update; a network failure marks all three steps ready so
        // the game starts with its current cache.
        request = new Request.Builder().url(String.format("%s/%s/gameVersion.js?v=%d", url, gameName, new Date().getTime())).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                checkGameFail("检测游戏更新失败!", true, true, true);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    GameActivity.gameVersion = jsonObject;//保存请求的游戏版本

                    // getInt and getDouble throw JSONException on a missing key, which lands in
                    // the final catch and again marks every step ready.
                    final int gmxVersion = jsonObject.getInt("newgmx");//新版引擎js
                    final int gmcVersion = jsonObject.getInt("gamecode");//新版游戏代码包
                    final double zipVersion = jsonObject.getDouble("zip");//资源zip

                    //如果是App类型包，则下载zip资源
                    if (activity.isAppzip() && (float)zipVersion != activity.getSharedPreferences(SETTING, Context.MODE_PRIVATE).getFloat("zip.version", 1.0f)) {
                        // The zip is fetched only for App-type packages, and only when the
                        // manifest value cast to float differs from the stored zip.version
                        // (default 1.0). A manifest value of 1.0 on a fresh install therefore
                        // downloads nothing. The name embeds String.valueOf of the double, so 1.5
                        // gives res.1.5.zip and 2 gives res.2.0.zip.
                        final String zipName = String.format("res.%s.zip", String.valueOf(zipVersion));
                        String zipUrl = String.format("%s/avg_game/appzip/%s", url, zipName);
                        // The zip is written under the app cache directory, and the listener
                        // callbacks run on an OkHttp thread.
                        downloadResZip(zipUrl, activity.getCacheDir().getPath(), new IDownloadListener() {
                            @Override
                            public void onDownloadSuccess(String path) {
                                Log.i(GameActivity.LOG_TAG, "onDownloadSuccess:");
                                // Message 0 closes the progress dialog and clears the handler.
                                if (handler != null) {
                                    handler.obtainMessage(0).sendToTarget();
                                }
                                // The version is stored only after a complete download, so an
                                // interrupted one is retried on the next check.
                                activity.getSharedPreferences(SETTING, Context.MODE_PRIVATE)
                                        .edit().putFloat("zip.version", (float)zipVersion)
                                        .apply();
                                // The downloaded archive is handed to H5Sdk before the zip step is
                                // flagged ready.
                                H5Sdk.shared().addCacheZip(path);
                                GameActivity.appzip = true;
                                getInstance().activity.checkReady();
                            }

                            @Override
                            public void onDownloading(int progress) {
                                if (handler != null) {
                                    handler.obtainMessage(1, progress).sendToTarget();
                                }
                            }

                            @Override
                            public void onDownloadFailed() {
                                Log.i(GameActivity.LOG_TAG, "onDownloadFailed");
                                if (handler != null) {
                                    handler.obtainMessage(0).sendToTarget();
                                }
                                // On failure only the zip step is marked ready, and the stored
                                // version stays old.
                                checkGameFail("下载资源包异常！!", false, false, true);
                            }
                        });

                    } else {
                        // No download is needed, so the zip step is ready at once.
                        GameActivity.appzip = true;
                        getInstance().activity.checkReady();
                    }

                    // Because the stored default is 0, a fresh install fetches the engine script
                    // unless the manifest also reports 0.
                    if (gmxVersion != activity.getSharedPreferences(SETTING, Context.MODE_PRIVATE).getInt("gmx.version", 0)) {
                        // The engine script is fetched from the shared avg_game path, not from
                        // under gameName.
                        String gmxUrl = String.format("%s/avg_game/newgmx.js?%d", url, new Date().getTime());
                        H5Sdk.shared().cacheResource(gmxUrl, "avg_game/newgmx.js", new H5Sdk.ICacheResult() {
                            @Override
                            public void OnSuccess(String result) {
                                activity.getSharedPreferences(SETTING, Context.MODE_PRIVATE)
                                        .edit()
                                        .putInt("gmx.version", gmxVersion)
                                        .apply();
                                GameActivity.newgmx = true;
                                getInstance().activity.checkReady();
                            }

                            @Override
                            public void OnFailed(String msg) {
                                checkGameFail("更新引擎出现异常!", true, false, false);
                            }
                        });
                    } else {
                        // No checkReady call here; the code step below calls it once that step
                        // settles.
                        GameActivity.newgmx = true;
                    }

                    if (gmcVersion != activity.getSharedPreferences(SETTING, Context.MODE_PRIVATE).getInt("gmc.version", 0)) {
                        final JSONArray files = jsonObject.getJSONArray("files");
                        H5Sdk.ICacheResult iCacheResult = new H5Sdk.ICacheResult() {
                            int num = 0;

                            @Override
                            public void OnSuccess(String result) {
                                ++num;
                                // One counter is shared by every code file plus roleInfo.js, so
                                // gmc.version is saved only after files.length() + 1 successes.
                                // For example, a manifest listing 3 files needs 4 OnSuccess calls.
                                if (num == (files.length() + 1)) {
                                    activity.getSharedPreferences(SETTING, Context.MODE_PRIVATE)
                                            .edit()
                                            .putInt("gmc.version", gmcVersion)
                                            .apply();
                                    GameActivity.gamecode = true;
                                    getInstance().activity.checkReady();
                                }
                            }

                            @Override
                            public void OnFailed(String msg) {
                                // A single failure, including a rejected path, marks the code step
                                // ready without saving gmc.version, so the next check retries
                                // every file.
                                checkGameFail("更新代码出现异常!", false, true, false);
                            }
                        };
                        // Read before the downloads start, this value decides below whether the
                        // fetched MD5 list gets saved.
                        String md5 = H5Sdk.shared().getCacheMd5();
                        File gameDir = new File(String.format("%s/avg_game", H5Sdk.shared().getCachePath()));
                        for (int i = 0; i < files.length(); ++i) {
                            final String fileName = files.getString(i);
                            // A name that resolves outside avg_game, such as ../x.js, is reported
                            // as a failure and never requested.
                            if (!isInsideFolder(gameDir, fileName)) {
                                iCacheResult.OnFailed(fileName);
                                continue;
                            }
                            String fileUrl = String.format("%s/avg_game/%s?%s", url, fileName, (String.valueOf(new Date().getTime())));
                            String path = String.format("avg_game/%s", files.getString(i));
                            // Names ending in ext.js are downloaded from an .ip.js variant but
                            // stored under the original name. For example, main.ext.js is fetched
                            // as main.ext.ip.js and saved as avg_game/main.ext.js.
                            if (fileName.endsWith("ext.js")) {
                                String finalUrl = String.format("%s/avg_game/%s?%s", url, fileName.replace(".js", ".ip.js"), (String.valueOf(new Date().getTime())));
                                H5Sdk.shared().cacheResource(finalUrl, path, iCacheResult);
                            } else {
                                H5Sdk.shared().cacheResource(fileUrl, path, iCacheResult);
                            }
                        }
                        //本地没有md5缓存时写入
                        if (TextUtils.isEmpty(md5) && GameActivity.gameMd5 != null) {
                            // This writes only when gameMd5 has already arrived from the parallel
                            // request; otherwise nothing is saved this time.
                            H5Sdk.shared().saveMD5File(GameActivity.gameMd5.toString(),"gameVersionMd5.js");
                        }
                        String roleInfoUrl = String.format("%s/veldetix/avg_roleanim/packed/roleInfo.js?%s", url, (String.valueOf(new Date().getTime())));
                        // roleInfo.js is the extra success counted by the +1 in OnSuccess.
                        H5Sdk.shared().cacheResource(roleInfoUrl, "veldetix/avg_roleanim/packed/roleInfo.js", iCacheResult);
                    } else {
                        // The versions match, so code is ready and checkReady runs now.
                        GameActivity.gamecode = true;
                        getInstance().activity.checkReady();
                    }

                } catch (JSONException e) {
                    // A malformed manifest marks all three steps ready so the game is not blocked.
                    checkGameFail("检测游戏更新失败!", true, true, true);
                }
            }
        });
    }

    /**
     * Returns the text after the last slash, or the whole string when there is none, because
     * lastIndexOf then gives -1.
     */
    private String getNameFromUrl(String url) {
        return url.substring(url.lastIndexOf("/") + 1);
    }

    /**
     * Appending the separator before the prefix test stops a sibling such as avg_game2/a.js from
     * passing as inside avg_game. Canonical paths also resolve .. segments and symbolic links.
     */
    private static boolean isInsideFolder(File base, String name) throws IOException {
        String basePath = base.getCanonicalPath() + File.separator;
        return new File(base, name).getCanonicalPath().startsWith(basePath);
    }


    /**
     * 下载资源zip包到指定目录，通过监听回调下载进度和结果
     * @param url
     * @param absoluteFilePath
     * @param downloadListener
     */
    public void downloadResZip(String url, String absoluteFilePath, IDownloadListener downloadListener) {
        // The dialog and handler are created asynchronously on the UI thread, and progress posted
        // before then is skipped by the caller's null checks. The dialog is shown on the first
        // progress message that gets through.
        if (progressDialog == null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog = new ProgressDialog(activity);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setMessage("下载游戏资源:");
                    progressDialog.setCancelable(false);
                    progressDialog.setMax(100);
                    // Message 0 tears down the dialog and handler so the next download builds
                    // fresh ones; message 1 carries an Integer percent in obj.
                    handler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            switch (msg.what) {
                                case 0:
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                    handler = null;
                                    break;
                                case 1: {
                                    progressDialog.setProgress((int)msg.obj);
                                    if (!progressDialog.isShowing()) {
                                        progressDialog.show();
                                    }
                                }
                                break;
                            }
                        }
                    };
                }
            });
        }
        // Requires the client created in checkGame, and the url is used unchanged.
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                try {
                    is = response.body().byteStream();
                    // A non-2xx status is turned into an exception so it reaches onDownloadFailed
                    // like any other error.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    final long total = response.body().contentLength();
                    long sum = 0;
                    // The file is always named res.zip, so each download overwrites the last
                    // whatever the URL's file name.
                    File file = new File(absoluteFilePath, "res.zip");
                    fos = new FileOutputStream(file);
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        // contentLength is -1 when unknown, which keeps progress at 0 throughout.
                        // Otherwise, for example, 512 of 2048 bytes gives 25.
                        final int progress = total > 0 ? (int) (sum * 1.0f / total * 100) : 0;
                        downloadListener.onDownloading(progress);
                    }
                    fos.flush();
                    // Success is reported with the path of res.zip before the finally block closes
                    // the streams.
                    downloadListener.onDownloadSuccess(file.getPath());
                } catch (Exception e) {
                    // Any exception in the read, write or status check is reported as a failed
                    // download.
                    downloadListener.onDownloadFailed();
                } finally {
                    // Close errors are ignored so that a failure on one stream still lets the
                    // other close.
                    try {
                        if (is != null)
                            is.close();
                    } catch (IOException e) {
                    }
                    try {
                        if (fos != null)
                            fos.close();
                    } catch (IOException e) {
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // Network failures before any response go straight to the listener, which in
                // checkGame also closes the dialog.
                if (downloadListener != null) {
                    downloadListener.onDownloadFailed();
                }
            }
        });
    }

    /**
     * Reads a string resource by id, returning the empty string when no activity is bound.
     */
    public String getMetaData(int id) {
        return activity != null ? activity.getResources().getString(id) : "";
    }
}
