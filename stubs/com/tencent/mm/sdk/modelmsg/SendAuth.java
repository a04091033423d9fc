// Stand-in for the WeChat open SDK (com.tencent.mm.sdk), which no registry serves:
// the "sign in with WeChat" request and its answer.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendAuth {
    private SendAuth() {
    }

    public static class Req extends BaseReq {
        public String scope;
        public String state;

        @Override
        public int getType() {
            return 1;
        }
    }

    public static class Resp extends BaseResp {
        /** One-time code the app exchanges for an access token. */
        public String code;
        public String state;

        @Override
        public int getType() {
            return 1;
        }
    }
}
