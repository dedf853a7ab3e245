/*
 * Bundles the context, URI, method, headers and parameters of one request into a plain holder,
 * whose constructor stores each argument as given, without copying or checking it.
 */
package com.prirevel.danalocktoolbox;

import android.content.Context;

import java.util.HashMap;

class RequestArgs
{
    Context context;
    String uri;
    String method;
    HashMap<String,String> headers;
    HashMap<String,String> params;

    RequestArgs(Context context, String uri, String method, HashMap<String,String> headers, HashMap<String,String> params)
    {
        this.context = context;
        this.uri = uri;
        this.method = method;
        this.headers = headers;
        this.params = params;
    }
}
