/*
 * Volley request that always POSTs a JSON string body and turns the response into an instance of a
 * given class with Gson. While sending, Volley calls getBody and getBodyContentType. It then calls
 * parseNetworkResponse on a worker thread to build the typed result and cache entry, and
 * deliverResponse to hand a successful result to the listener. Parse failures reach the error
 * listener as ParseError.
 */
package com.calneno.android.impl;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;

import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

public class GsonRequest<T> extends Request<T> {

    /** Charset for request. */
    private static final String PROTOCOL_CHARSET = "utf-8";

    /** Content type for request. */
    private static final String JSON_CONTENT_TYPE = String.format("application/json; charset=%s", PROTOCOL_CHARSET);

    private final Gson gson = new Gson();
    private final Class<T> clazz;

    private final String body;
    private final Response.Listener<T> listener;

    public GsonRequest(String url, Class<T> clazz, String body, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Request.Method.POST, url, errorListener);
        this.clazz = clazz;
        this.body = body;
        this.listener = listener;
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the response Content-Type header, with Volley's default when
            // none is given.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            return Response.success(gson.fromJson(json, clazz), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    public byte[] getBody() {
        try {
            // A null body sends no body bytes; otherwise the string is encoded in UTF-8 to match
            // the declared content type.
            return body == null ? null : body.getBytes(PROTOCOL_CHARSET);
        } catch (UnsupportedEncodingException uee) {
            VolleyLog.e("Unsupported Encoding while trying to get the bytes of %s using %s",
                    body, PROTOCOL_CHARSET);
            return null;
        }
    }

    @Override
    public String getBodyContentType() {
        return JSON_CONTENT_TYPE;
    }
}
