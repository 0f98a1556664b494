package com.calneno.android.impl;

import b.a.a.k;
import b.a.a.m;
import b.a.a.n;
import b.a.a.p;
import b.a.a.v;

import com.android.volley.toolbox.g;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

/**
 * A POST request whose body is sent as UTF-8 JSON and whose response is parsed into clazz with
 * Gson.
 */
public class GsonRequest<T> extends n<T> {

    /** Charset for request. */
    private static final String PROTOCOL_CHARSET = "utf-8";

    /** Content type for request. */
    private static final String JSON_CONTENT_TYPE = String.format("application/json; charset=%s", PROTOCOL_CHARSET);

    private final Gson gson = new Gson();
    private final Class<T> clazz;

    private final String body;
    private final p.b_2<T> listener;

    public GsonRequest(String url, Class<T> clazz, String body, p.b_2<T> listener, p.a_2 errorListener) {
        super(1, url, errorListener); // POST
        this.clazz = clazz;
        this.body = body;
        this.listener = listener;
    }

    @Override
    protected void a(T response) {
        listener.a(response);
    }

    @Override
    protected p<T> a(k response) {
        try {
            String json = new String(response.a, g.a(response.b));
            return p.a(gson.fromJson(json, clazz), g.a(response));
        } catch (UnsupportedEncodingException e) {
            return p.a(new m(e));
        } catch (JsonSyntaxException e) {
            return p.a(new m(e));
        }
    }

    @Override
    public byte[] b() {
        try {
            // A null body sends no bytes. An encoding failure is logged and also sends no bytes.
            return body == null ? null : body.getBytes(PROTOCOL_CHARSET);
        } catch (UnsupportedEncodingException uee) {
            v.e("Unsupported Encoding while trying to get the bytes of %s using %s",
                    body, PROTOCOL_CHARSET);
            return null;
        }
    }

    @Override
    public String c() {
        // The charset in this header must stay the same as the one used to encode the body.
        return JSON_CONTENT_TYPE;
    }
}
