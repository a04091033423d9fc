/*
 * Process-wide singleton, created eagerly when the class loads and reached only through
 * getInstance(), that shares the current bill, member pockets, commodities and a string cache
 * across the app.
 */
package com.dortabex.wgj.model;

import java.util.ArrayList;
import java.util.HashMap;

public class Constants {
    public static String APP_CHECK_UPDATE = System.getProperty("wgj.update", "https://update.example/V/Merchant/Android");

    public Bill.MemberPocket[] memberPockets=new Bill.MemberPocket[0];
    public ArrayList<Bill.Commodity> commoditys=new ArrayList<>();

    //全局缓存
    public HashMap<String,String> Cache=new HashMap<>();

    public Bill bill;

    private static Constants ourInstance = new Constants();

    public static Constants getInstance() {
        return ourInstance;
    }

    private Constants() {
    }
}
