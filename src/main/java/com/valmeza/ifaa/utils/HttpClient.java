package com.valmeza.ifaa.utils;

import com.valmeza.core.utils.MyLog;
import com.valmeza.ifaa.constants.Common;

import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Posts forms to the IFAA / cloud server. The base URL is the one setting that points it at a
 * server; each action is a path under it.
 */
public class HttpClient {

    public enum AliPostAction {
        MNO_INIT("/mno/init"),
        SIMPLE_IFAA_INIT("/ifaa/simple/init");

        private final String path;

        AliPostAction(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }
    }

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    private static String baseUrl = "http://localhost:8080";

    private final Common.IFAAProcess process;

    public HttpClient(Common.IFAAProcess process) {
        this.process = process;
    }

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    /**
     * Returns the response body, or null on any failure (no connection, non-2xx status).
     */
    public String post(FormBody form, AliPostAction action) {
        Request request = new Request.Builder().url(baseUrl + action.getPath()).post(form).build();
        try (Response response = CLIENT.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                MyLog.error(process + " " + action + " failed: HTTP " + response.code());
                return null;
            }
            return response.body().string();
        } catch (Exception e) {
            MyLog.error(process + " " + action + " failed: " + e);
            return null;
        }
    }
}
