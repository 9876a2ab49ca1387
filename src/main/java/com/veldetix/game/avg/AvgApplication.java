/*
 * Supplies the app's channel to the JPushApplication base from a string resource.
 */
package com.veldetix.game.avg;

import com.veldetix.lib.JPushApplication;

/**
 * 应用入口：启动H5 WebView和推送，提供渠道号
 */
public class AvgApplication extends JPushApplication {
    @Override
    public String getChannel() {
        return getString(R.string.channel);
    }
}
