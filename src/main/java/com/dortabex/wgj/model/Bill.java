/*
 * Holds one sale as public mutable fields (member, shop, cashier, purchased items, staff, vouchers
 * and the payment card) and turns it into a JSON receipt string. Every object field starts
 * non-null with a default, such as zero fees, a default walk-in member name and empty lists. So
 * receipt() can read items, savers, shop, member, creator and payType without null checks on those
 * objects.
 */
package com.dortabex.wgj.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Bill {
    public int bid = 0;
    public BillMember member = new BillMember();
    public Shop shop=new Shop();
    public Employee creator=new Employee();

    // 默认零元
    public BigDecimal pay_fees = new BigDecimal("0.00");
    public ArrayList<Commodity> items = new ArrayList<>();
    public List<Employee> employees = new ArrayList<>();
    public List<Saver> savers = new ArrayList<>();
    public MemberPocket payType = new MemberPocket();
    /**
     * Non-static inner class, so creating an instance needs an enclosing Bill.
     */
    public class AjaxResponse{
        public boolean status;
        public String info;
        public String data;
    }

    /**
     * Also a non-static inner class; the shop field initializer can build one because it runs
     * inside a Bill instance.
     */
    public final class Shop{
        public Integer sid;
        public String shopname = "";
        public String printer = "";
    }
    public static class BillMember {
        public int uid = 0;
        public String real_name = "散客";
        public String phone_number = "";
        public String unionid = "";
    }
    public static final class Employee{
        public Integer uid;
        public String real_name;
        public String unionid;
    }
    public static class Commodity {
        public int snid;
        public int sid;
        public int sell_type_id;
        public String commodity = "";
        /**
         * Starts at zero, so a commodity whose price is never set adds 0 to the receipt line
         * total.
         */
        public BigDecimal unit_price = new BigDecimal(0);
        public int frequency; // 消费次数
        public int amount = 1; // 消费数量
        public int volume = 0; // 消费计量

        @Override
        public String toString() {
            return "[" + "snid:" + snid + ",sid:" + sid + ",sell_type_id:" + sell_type_id + ",commodity:" + commodity + ",unit_price:" + unit_price + ",frequency:" + frequency + ",amount:" + amount + ",volume:" + volume + "]";
        }
    }
    public static class MemberPocket {
        public int mpid;
        public int sid;
        public int uid;
        public int sell_type_id;
        public String card_name = "";
        public int frequency;
        public int frequency_balance;
        public BigDecimal unit_price = new BigDecimal(0);
        public BigDecimal money_balance = new BigDecimal(0);

        @Override
        public String toString() {
            return "[" + "mpid:" + mpid + ",sid:" + sid + ",uid:" + uid + ",sell_type_id:" + sell_type_id + ",card_name:" + card_name + ",frequency:" + frequency + ",frequency_balance:" + frequency_balance + ",unit_price:" + unit_price + ",money_balance:" + money_balance + "]";
        }
    }
    public static class Saver{
        public int saverId;
        public String saverType;
        public String saver;
    }

    // 小票数据，格式见 PrinterActivity
    public String receipt() {
        // Each body line is name, "x", amount and the line total unit_price × amount; e.g.
        // unit_price 12.50 and amount 3 give "… x3  37.50", keeping the price's two decimal
        // places.
        JSONArray body = new JSONArray();
        for (Commodity c : items) {
            body.put(c.commodity + " x" + c.amount + "  " + c.unit_price.multiply(new BigDecimal(c.amount)));
        }
        JSONArray saverList = new JSONArray();
        for (Saver s : savers) {
            // The number is read from saverList before the put, so entries are numbered 1, 2, 3…
            // in list order as one running count over all savers, not restarted per saverType.
            saverList.put(s.saverType + (saverList.length() + 1) + ":" + s.saver); // 同类的劵各占一行
        }
        // Produces keys printer, shopname, header (bill id, member, cashier), body, savers and
        // footer (payment card name, amount paid).
        try {
            return new JSONObject().put("printer", shop.printer).put("shopname", shop.shopname)
                    .put("header", new JSONArray().put("单号:" + bid).put("会员:" + member.real_name).put("收银:" + creator.real_name))
                    .put("body", body).put("savers", saverList)
                    .put("footer", new JSONArray().put("支付方式：" + payType.card_name).put("实收：" + pay_fees)).toString();
        } catch (JSONException e) {
            // On a JSONException the caller gets an empty JSON object instead of an exception.
            return "{}";
        }
    }
}
