/*
 * Fetches the remote app list over Volley and hands it to a callback. fetchApps reads the endpoint
 * from shared preferences, sends an empty JSON body through GsonRequest, and queues the request
 * under this object's tag so cancel can drop it later. The response arrives in successListener or
 * errorListener, which forward it to whatever listener is set at that moment.
 */
package com.calneno.android.network;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.calneno.android.MyApplication;
import com.calneno.android.api.AppInfo;
import com.calneno.android.api.EmptyRequest;
import com.calneno.android.impl.GsonRequest;
import com.calneno.android.settings.SharedPrefs;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;

public class AppListRequester {

    public interface AppListCallback {
        void onError( VolleyError error );
        void onSuccess( List<AppInfo> info );
    }

    AppListCallback listener = null;
    String tag = null;

    public AppListRequester(String tag) {
        this.tag = tag;
    }

    public void cancel() {
        MyApplication.getInstance().cancelAll(tag);
    }

    public void fetchApps(int requestCode) {
        // A stored "app_list_url" preference overrides the built-in default address.
        String url = SharedPrefs.getString(MyApplication.getInstance(), "app_list_url", "https://service.example/api");

        EmptyRequest request = new EmptyRequest();
        Gson gson = new Gson();
        String json_data = gson.toJson(request);

        GsonRequest<AppInfo[]> gsonRequest = new GsonRequest<>(
                url,
                AppInfo[].class,
                json_data,
                successListener,
                errorListener
        );

        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(gsonRequest, tag);
    }

    public void setListener( AppListCallback listener ) {
        this.listener = listener;
    }

    private final Response.Listener<AppInfo[]> successListener = new Response.Listener<AppInfo[]>() {
        @Override
        public void onResponse(AppInfo[] response) {
            if( listener != null ) {
                // The parsed array is wrapped in a fixed-size list view; with no listener set, the
                // result is dropped.
                listener.onSuccess( Arrays.asList( response ));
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
