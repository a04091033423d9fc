package com.dortabex.util;

/**
 * 数据结构
 * 服务器与缓存里的 JSON 用 Gson 转成这些类
 */
public class D {

    // 服务器返回 {status, info, data}，data 是 JSON 字符串
    public static class AjaxResponse {
        public boolean status;
        public String info;
        public String data;
    }

    // 缓存 shops 里的一家门店（当前用户在这家店的身份）
    public static class shop {
        public int sid;
        public int uid;
        public int role; // 1 老板, 2 员工
        public String shopname = "";
        public String coordinate;
        public boolean cashier;
    }

    // 微信用户信息
    public static class UInfo {
        public String openid;
        public String nickname;
        public int sex;
        public String city;
        public String province;
        public String headimgurl;
        public String unionid;
    }

    public static class SwipeData {
        public String img;
        public String url;
    }

    public static class User {
        public int uid;
        public String real_name;
        public String phone_number;
    }

    // 会员空间，level 2 为空间不足
    public static class MemberStorage {
        public int level;
    }
}
