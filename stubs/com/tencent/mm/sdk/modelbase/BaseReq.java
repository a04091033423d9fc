// Stand-in for the WeChat open SDK (com.tencent.mm.sdk), which no registry serves:
// the base of every request an app sends to WeChat.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    /** Caller-chosen tag, echoed back in the matching response. */
    public String transaction;

    /** Command type: 1 = sign-in (SendAuth), 2 = share (SendMessageToWX), 5 = pay (PayReq). */
    public abstract int getType();
}
