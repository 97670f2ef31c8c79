/*
 * Volley request that POSTs a prebuilt XML string to a fixed licence proxy endpoint and hands the
 * response text to the given listener, with response caching turned off.
 */
package com.calvano.readwriteforandroid.keyboard.models;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

public class LicenseStringRequest extends StringRequest {
    private final String mPostXml;

    public LicenseStringRequest(String xml,
                              Response.Listener<String> listener,
                              Response.ErrorListener errorListener) {
        super(Request.Method.POST, "https://license-proxy.example/ProductProxyServer/ProductProxyServer.asmx", listener, errorListener);
        // With caching off, each request goes to the network instead of reusing a stored licence
        // answer.
        setShouldCache(false);
        mPostXml = xml;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        return mPostXml.getBytes();
    }

    @Override
    public String getBodyContentType() {
        return "text/xml; charset=UTF-8";
    }
}
