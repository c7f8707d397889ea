/*
 * Builds a HEAD request from the GET builder's url, tag, params, headers and id, with no body.
 */
package com.bramelin.okhttp.builder;

import com.bramelin.okhttp.request.OtherRequest;
import com.bramelin.okhttp.request.RequestCall;

public class HeadBuilder extends GetBuilder
{
    @Override
    public RequestCall build()
    {
        return new OtherRequest(null, null, "HEAD", url, tag, params, headers,id).build();
    }
}
