/*
 * Declares custom permission name strings as constants in a nested permission class for the app's
 * push services.
 */
package com.dortabex.wgj;

public final class Manifest {
    public static final class permission {
        /**
         * 小米推送 自定义权限
         */
        public static final String MIPUSH_RECEIVE = "com.dortabex.wgj.permission.MIPUSH_RECEIVE";
        /**
         * 个推
         */
        public static final String wgj = "getui.permission.GetuiService.com.dortabex.wgj";
    }
}
