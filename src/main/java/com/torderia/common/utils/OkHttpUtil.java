/*
 * Wraps one shared OkHttpClient with a 15-second connect timeout and a 30-second read timeout.
 * post, postImage and postBytes build a form or multipart body and go through send, which returns
 * the body text of a successful reply or null. get instead returns the open Response. Every
 * request passes through buildRequest, which adds the non-null headers and rewrites the URL with
 * hostURL.
 */
package com.torderia.common.utils;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * OkHttp 请求。系统属性 api.host（如 http://127.0.0.1:8080）设置时，替换每个地址的协议、主机和端口。
 */
public class OkHttpUtil {

    /**
     * One client serves every call, so its connection pool and threads are shared.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * 表单提交，返回响应内容，失败为 null
     */
    public static String post(String url, Map<String, String> headers, Map<String, String> params) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Null values are left out of the form instead of being sent.
            if (entry.getValue() != null) {
                form.add(entry.getKey(), entry.getValue());
            }
        }
        return send(url, headers, form.build());
    }

    /**
     * 上传图片文件：参数和一个文件
     */
    public static String postImage(String url, Map<String, String> headers, Map<String, String> params,
                                   String fileName, String mediaType, File file) {
        // The file is read from disk as the request body is written, not loaded up front.
        return send(url, headers, multipart(params, fileName, RequestBody.create(file, MediaType.parse(mediaType))));
    }

    /**
     * 上传图片二进制数据：参数和一个文件
     */
    public static String postBytes(String url, Map<String, String> headers, Map<String, String> params,
                                   String fileName, String mediaType, byte[] bytes) {
        return send(url, headers, multipart(params, fileName, RequestBody.create(bytes, MediaType.parse(mediaType))));
    }

    /**
     * GET 请求，调用者负责关闭响应
     */
    public static Response get(String url, Map<String, String> headers) throws IOException {
        // Unlike send, non-2xx responses come back to the caller, and an IOException propagates.
        return client.newCall(buildRequest(url, headers).build()).execute();
    }

    private static RequestBody multipart(Map<String, String> params, String fileName, RequestBody file) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                builder.addFormDataPart(entry.getKey(), entry.getValue());
            }
        }
        // The file part is always named "file" and follows the plain parameters.
        builder.addFormDataPart("file", fileName, file);
        return builder.build();
    }

    private static String send(String url, Map<String, String> headers, RequestBody body) {
        Request request = buildRequest(url, headers).post(body).build();
        // try-with-resources closes the response on every path, including after string() has read
        // the body.
        try (Response response = client.newCall(request).execute()) {
            ResponseBody responseBody = response.body();
            if (!response.isSuccessful() || responseBody == null) {
                return null;
            }
            // string() reads the whole body into memory.
            return responseBody.string();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * header() replaces any earlier value of the same name; a null map adds no headers.
     */
    private static Request.Builder buildRequest(String url, Map<String, String> headers) {
        Request.Builder builder = new Request.Builder().url(hostURL(url));
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if (entry.getValue() != null) {
                    builder.header(entry.getKey(), entry.getValue());
                }
            }
        }
        return builder;
    }

    //按 api.host 替换协议、主机和端口
    private static HttpUrl hostURL(String url) {
        // HttpUrl.get throws IllegalArgumentException for a string that is not an http or https
        // URL, and so does the api.host parse below.
        HttpUrl httpUrl = HttpUrl.get(url);
        String host = System.getProperty("api.host");
        if (StringUtil.isEmptyString(host)) {
            return httpUrl;
        }
        HttpUrl apiHost = HttpUrl.get(host);
        // Path, query and fragment are kept: an https URL on port 443 with api.host set to a local
        // http host on 8080 keeps its path and query but takes http, that host and 8080.
        return httpUrl.newBuilder().scheme(apiHost.scheme()).host(apiHost.host()).port(apiHost.port()).build();
    }
}
