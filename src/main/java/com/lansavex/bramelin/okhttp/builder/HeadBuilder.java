/*
 * Builds a HEAD request from the url, tag, params, headers and id that GetBuilder collects,
 * passing null for the first two arguments.
 */
package com.lansavex.bramelin.okhttp.builder;

import com.lansavex.bramelin.okhttp.request.OtherRequest;
import com.lansavex.bramelin.okhttp.request.RequestCall;

public class HeadBuilder extends GetBuilder
{
    @Override
    public RequestCall build()
    {
        return new OtherRequest(null, null, "HEAD", url, tag, params, headers,id).build();
    }
}
