// Stand-in for the WeChat open SDK (com.tencent.mm.sdk), which no registry serves:
// a web page link to share.
package com.tencent.mm.sdk.modelmsg;

import java.nio.charset.StandardCharsets;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    private static final int MAX_URL_BYTES = 10 * 1024;

    public String webpageUrl;

    /** WeChat accepts a non-empty URL of at most 10 KB. */
    @Override
    public boolean checkArgs() {
        return webpageUrl != null && !webpageUrl.isEmpty()
                && webpageUrl.getBytes(StandardCharsets.UTF_8).length <= MAX_URL_BYTES;
    }
}
