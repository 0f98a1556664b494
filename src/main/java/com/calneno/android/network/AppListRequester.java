package com.calneno.android.network;

import b.a.a.p;
import b.a.a.u;

import com.calneno.android.MyApplication;
import com.calneno.android.api.AppInfo;
import com.calneno.android.api.EmptyRequest;
import com.calneno.android.impl.GsonRequest;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;

/**
 * Fetches the app list and hands it to the listener. Requests are queued under the tag, and
 * cancel() passes the same tag to cancelAll.
 */
public class AppListRequester {

    public interface AppListCallback {
        void onError( u error );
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
        String url = "https://service.example/api";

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

    /**
     * The array is passed on as a fixed-size List view, so the listener cannot add to it or remove
     * from it. With no listener set, the result is dropped.
     */
    private final p.b_2<AppInfo[]> successListener = new p.b_2<AppInfo[]>() {
        @Override
        public void a(AppInfo[] response) {
            if( listener != null ) {
                listener.onSuccess( Arrays.asList( response ));
            }
        }
    };

    /**
     * With no listener set, the error is dropped.
     */
    private final p.a_2 errorListener = new p.a_2() {
        @Override
        public void a(u error) {
            if( listener != null ) {
                listener.onError( error );
            }
        }
    };

}
