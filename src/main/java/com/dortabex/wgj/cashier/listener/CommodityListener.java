/*
 * Routes the commodity picker's page buttons: back leaves the activity, and the left and right
 * buttons are passed on to the activity's panel.
 */
package com.dortabex.wgj.cashier.listener;

import android.view.View;

import com.dortabex.cashier.CashierCommodityActivity;

public class CommodityListener extends Listener {
    private CashierCommodityActivity activity;

    public CommodityListener(CashierCommodityActivity activity) {
        super(activity);
        this.activity = activity;
    }

    public void page_back(View v) {
        activity.onBackPressed();
    }

    public void left_button(View v) {
        activity.panel.onLeftButton();
    }

    public void right_button(View v){
        activity.panel.onRightButton();
    }
}
