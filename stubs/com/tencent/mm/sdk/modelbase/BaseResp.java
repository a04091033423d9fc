// Stand-in for the WeChat open SDK (com.tencent.mm.sdk), which no registry serves:
// the base of every response WeChat hands back to the app.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
    /**
     * Only three of the SDK's codes; WeChat can also answer -1, -3 or -5, which match none of
     * these.
     */
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
        int ERR_AUTH_DENIED = -4;
    }

    public int errCode;
    public String errStr;
    public String transaction;

    /** Same command type as the request this answers. */
    public abstract int getType();
}
