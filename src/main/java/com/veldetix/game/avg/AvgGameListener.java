/*
 * Fits the GameListener hooks to this app: Pay hands the purchase to Billing.pay and returns its
 * boolean to the page as onPayResult(...), and channel() reads the application's channel.
 */
package com.veldetix.game.avg;

import android.app.Activity;
import android.app.Application;

import billing.Billing;

import com.veldetix.lib.GameActivity;
import com.veldetix.lib.GameListener;

/**
 * 本应用的GameListener：渠道号来自Application，支付交给计费服务
 */
public class AvgGameListener extends GameListener {
    private final AvgApplication application;

    public AvgGameListener(Application application) {
        // Throws ClassCastException if the application is not an AvgApplication.
        this.application = (AvgApplication) application;
    }

    @Override
    public void Pay(Activity activity, String product, String gamerole) {
        boolean paid = Billing.pay(product, gamerole);
        ((GameActivity) activity).callGame("onPayResult(" + paid + ")");
    }

    @Override
    public String channel() {
        return application.getChannel();
    }
}
