/*
 * Application base that prepares H5Sdk's WebView and then starts the JPush library in debug mode
 * when the process starts, leaving the channel id to subclasses.
 */
package com.veldetix.lib;

import android.app.Application;

import cn.jpush.android.api.JPushInterface;

import com.veldetix.lib.h5sdk.H5Sdk;

public abstract class JPushApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        H5Sdk.shared().initWebView(this);

        JPushInterface.setDebugMode(true);
        // 初始化
        JPushInterface.init(this);
    }


    /**
     * 【返回渠道号】
     */
    protected abstract String getChannel();

}
