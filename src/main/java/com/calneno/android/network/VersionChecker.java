/*
 * Asks a remote endpoint for the newest app version and keeps the answer in shared preferences.
 * Callers can check isCheckNeeded first, then call fetchVersion, which sends an empty JSON body
 * through GsonRequest under this object's tag so cancel can drop it. On success the current time,
 * the reply's version code and its content are saved before the listener is told, so the listener
 * can read them back from preferences. On error nothing is saved and the listener receives the
 * error.
 */
package com.calneno.android.network;

import android.content.Context;
import android.text.format.DateUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.calneno.android.MyApplication;
import com.calneno.android.api.EmptyRequest;
import com.calneno.android.api.VersionInfo;
import com.calneno.android.impl.GsonRequest;
import com.calneno.android.settings.SharedPrefs;
import com.google.gson.Gson;

public class VersionChecker
{
    public interface VersionCallback
    {
        void onError( VolleyError error );
        void onSuccess();
    }

    Context context = null;
    VersionCallback listener = null;
    String tag = null;

    public VersionChecker( Context context, String tag ) {
        this.context = context;
        this.tag = tag;
    }

    public void fetchVersion(int requestCode) {
        String url = SharedPrefs.getString( context, "version_check_url", "https://service.example/api" );

        EmptyRequest request = new EmptyRequest();
        Gson gson = new Gson();
        String json_data = gson.toJson(request);

        GsonRequest<VersionInfo> gsonRequest = new GsonRequest<>(
                url,
                VersionInfo.class,
                json_data,
                successListener,
                errorListener
        );

        MyApplication.getInstance().addToRequestQueue(gsonRequest, tag);
    }

    public void setListener( VersionCallback listener ) {
        this.listener = listener;
    }

    public boolean isCheckNeeded() {
        // With no stored time, -1 + 86,400,000 gives 86,399,999 ms after the epoch, which is long
        // past, so the result is true; a check saved at time T makes this true again only after T
        // + 86,400,000.
        long last_checked = SharedPrefs.getLong( context, "new_version_last_checked", -1L );
        // check at most once a day
        long new_time = last_checked + DateUtils.DAY_IN_MILLIS;
        return ( new_time < System.currentTimeMillis() );
    }

    public void cancel() {
        MyApplication.getInstance().cancelAll( tag );
    }

    private final Response.Listener<VersionInfo> successListener = new Response.Listener<VersionInfo>() {
        @Override
        public void onResponse(VersionInfo response) {
            // The timestamp is written only here, on success, so a failed fetch leaves
            // isCheckNeeded returning true.
            SharedPrefs.putLong( context, "new_version_last_checked", System.currentTimeMillis() );
            SharedPrefs.putInt( context, "new_version_code", response.version_code );
            SharedPrefs.putString( context, "new_version_content", response.content );

            if( listener != null ) {
                listener.onSuccess();
            }
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if( listener != null ) {
                listener.onError( error );
            }
        }
    };
}
