/*
 * Sends GET requests and several kinds of POST (form fields, multipart with files read from disk,
 * multipart with in-memory bytes) through OkHttp, then turns each reply into an HttpResponse built
 * from its JSON body. Every public method has an overload that takes an OkHttpClient, and passing
 * null there falls back to the static client. The POST variants only build a body and then share
 * execute, which, like get, runs parseResponse and then logResponse. A network failure leaves the
 * Response null, and parseResponse turns that into an unsuccessful HttpResponse with timestamp 0,
 * no data and no error.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Entry point for JSON API calls through OkHttpClient. configure must run before any call that passes a
 * null client, or the shared client is null.
 */
public class ApiClient {

    /**
     * Used only for the result log in logResponse; request lines are logged under
     * LogTags.API_HELPER_TAG, so a full exchange appears under two tags.
     */
    private static final String LOG_TAG = "TBApiHelper";

    /**
     * Null until configure runs; each configure call replaces it with a newly built client.
     */
    private static OkHttpClient client;

    /**
     * The 30-second timeouts are set after whatever the caller put on the builder, so they
     * override any connect or read timeout the caller chose; the builder itself is changed.
     */
    public static void configure(OkHttpClient.Builder builder) {
        builder.connectTimeout(30, TimeUnit.SECONDS);
        builder.readTimeout(30, TimeUnit.SECONDS);
        client = builder.build();
    }

    /**
     * Cancels only calls made with the shared client. In OkHttp, a cancelled blocking call throws
     * IOException, which get and execute catch and turn into an unsuccessful result.
     */
    public static void cancelAll() {
        client.dispatcher().cancelAll();
    }

    public static HttpResponse get(String url) {
        return get(url, null);
    }

    public static HttpResponse get(String url, OkHttpClient client) {
        Logger.log(LogTags.API_HELPER_TAG, "Teamwork API Call [GET]: " + url);
        Response response = null;
        Request request = new Request.Builder()
                .url(url)
                .build();
        try {
            // A caller-supplied client wins; otherwise the static one is used.
            if(client != null) {
                response = client.newCall(request).execute();
            } else {
                response = ApiClient.client.newCall(request).execute();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        HttpResponse httpResponse = parseResponse(response);
        logResponse(url, response, httpResponse);
        return httpResponse;
    }

    public static HttpResponse post(String url, Map<String, String> params) {
        return post(url, params, null);
    }

    public static HttpResponse post(String url, Map<String, String> params, OkHttpClient client) {
        // params must be non-null, because the log and the loop both iterate it; an empty map
        // gives an empty form body.
        Logger.log(LogTags.API_HELPER_TAG, "Teamwork API Call [POST]: " + url + "\nAPI Params: \n" + encodeParams(params));
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        for(Map.Entry<String, String> entry : params.entrySet()) {
            bodyBuilder.add(entry.getKey(), entry.getValue());
        }
        return execute(url, bodyBuilder.build(), client);
    }

    public static HttpResponse postFile(String url, Map<String, String> params, UploadPart filePart) {
        return postFile(url, params, filePart, null);
    }

    public static HttpResponse postFile(String url, Map<String, String> params, UploadPart filePart, OkHttpClient client) {
        Logger.log(LogTags.API_HELPER_TAG, "Teamwork API Call [POST]: " + url + "\nAPI Params: \n" + encodeParams(params));
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
        bodyBuilder.setType(MultipartBody.FORM);
        for(Map.Entry<String, String> entry : params.entrySet()) {
            bodyBuilder.addFormDataPart(entry.getKey(), entry.getValue());
        }
        // MediaType.parse returns null for a string it cannot parse, such as "png", so such parts
        // are sent as text/plain; "image/png" is kept as given.
        MediaType type = MediaType.parse(filePart.getContentType());
        if(type == null) {
            type = MediaType.parse("text/plain");
        }
        // The file is read from its path only when the request body is written. A missing file
        // then raises IOException inside execute, which ends as an unsuccessful result.
        bodyBuilder.addFormDataPart(filePart.getName(), filePart.getFileName(), RequestBody.create(type, new File(filePart.getFilePath())));
        return execute(url, bodyBuilder.build(), client);
    }

    public static HttpResponse postFileBytes(String url, Map<String, String> params, ByteFilePart filePart) {
        return postFileBytes(url, params, filePart, null);
    }

    public static HttpResponse postFileBytes(String url, Map<String, String> params, ByteFilePart filePart, OkHttpClient client) {
        Logger.log(LogTags.API_HELPER_TAG, "Teamwork API Call [POST]: " + url + "\nAPI Params: \n" + encodeParams(params));
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
        bodyBuilder.setType(MultipartBody.FORM);
        for(Map.Entry<String, String> entry : params.entrySet()) {
            bodyBuilder.addFormDataPart(entry.getKey(), entry.getValue());
        }
        // Unlike postFile, a null part is allowed and the request then carries only the form
        // fields.
        if(filePart != null) {
            MediaType type = MediaType.parse(filePart.getContentType());
            if(type == null) {
                type = MediaType.parse("text/plain");
            }
            bodyBuilder.addFormDataPart(filePart.getName(), filePart.getFileName(), RequestBody.create(type, filePart.getBytes()));
        }
        return execute(url, bodyBuilder.build(), client);
    }

    public static HttpResponse postFiles(String url, Map<String, String> params, ArrayList<UploadPart> fileParts) {
        return postFiles(url, params, fileParts, null);
    }

    public static HttpResponse postFiles(String url, Map<String, String> params, ArrayList<UploadPart> fileParts, OkHttpClient client) {
        Logger.log(LogTags.API_HELPER_TAG, "Teamwork API Call [POST]: " + url + "\nAPI Params: \n" + encodeParams(params));
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
        bodyBuilder.setType(MultipartBody.FORM);
        for(Map.Entry<String, String> entry : params.entrySet()) {
            bodyBuilder.addFormDataPart(entry.getKey(), entry.getValue());
        }
        // Parts are added in list order. fileParts must be non-null; an empty list sends only the
        // fields.
        for(UploadPart part : fileParts) {
            MediaType type = MediaType.parse(part.getContentType());
            if(type == null) {
                type = MediaType.parse("text/plain");
            }
            bodyBuilder.addFormDataPart(part.getName(), part.getFileName(), RequestBody.create(type, new File(part.getFilePath())));
        }
        return execute(url, bodyBuilder.build(), client);
    }

    /**
     * Common POST path for all body types; the client choice and failure handling match get.
     */
    private static HttpResponse execute(String url, RequestBody body, OkHttpClient client) {
        Response response = null;
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        try {
            if(client != null) {
                response = client.newCall(request).execute();
            } else {
                response = ApiClient.client.newCall(request).execute();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        HttpResponse httpResponse = parseResponse(response);
        logResponse(url, response, httpResponse);
        return httpResponse;
    }

    /**
     * Success requires both a 2xx status and a JSON body without an "error" object. For example,
     * 200 with {"timestamp":5,"error":{"message":"x"}} gives isSuccess false, timestamp 5, the
     * whole JSON as data, and an ApiError. A 200 whose body is not JSON stays successful, with
     * null data and timestamp 0.
     */
    private static HttpResponse parseResponse(Response response) {
        boolean isSuccess = false;
        long timestamp = 0;
        JSONObject data = null;
        ApiError error = null;
        if(response != null && response.isSuccessful()) {
            isSuccess = true;
            if(response.body() != null) {
                JSONObject json = null;
                try {
                    // The body can be read only once. The broad catch covers both an IOException
                    // from reading and a JSONException from parsing, leaving json null.
                    json = new JSONObject(response.body().string());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if(json != null) {
                    data = json;
                    // optLong gives 0 when "timestamp" is missing or not numeric.
                    timestamp = json.optLong("timestamp");
                    JSONObject errorJson = json.optJSONObject("error");
                    if(errorJson != null) {
                        String message = errorJson.optString("message");
                        // The opt getters fall back to 0 or "" for missing keys, so an ApiError is
                        // built even from an empty error object.
                        int messageCode = errorJson.optInt("msgCode");
                        String extMessage = errorJson.optString("extMsg");
                        String value = errorJson.optString("value");
                        JSONObject extraInfo = errorJson.optJSONObject("extraInfo");
                        error = new ApiError(message, messageCode, extMessage, value, extraInfo);
                        isSuccess = false;
                    }
                }
            }
        } else if(response != null && response.body() != null) {
            JSONObject json = null;
            try {
                json = new JSONObject(response.body().string());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(json != null) {
                data = json;
                timestamp = json.optLong("timestamp");
                JSONObject errorJson = json.optJSONObject("error");
                if(errorJson != null) {
                    String message = errorJson.optString("message");
                    int messageCode = errorJson.optInt("msgCode");
                    String extMessage = errorJson.optString("extMsg");
                    String value = errorJson.optString("value");
                    JSONObject extraInfo = errorJson.optJSONObject("extraInfo");
                    error = new ApiError(message, messageCode, extMessage, value, extraInfo);
                }
            }
        }
        return new HttpResponse(isSuccess, timestamp, data, error);
    }

    /**
     * Used only for log text; keys and values are not escaped, and an empty map yields "".
     */
    private static String encodeParams(Map<String, String> params) {
        String result = "";
        for(Map.Entry<String, String> entry : params.entrySet()) {
            result += entry.getKey() + "=" + entry.getValue() + "\n";
        }
        return result;
    }

    /**
     * toString(3) pretty-prints with an indent of 3 and declares JSONException; catching it keeps
     * a logging failure from reaching the caller.
     */
    private static void logResponse(String apiCall, Response response, HttpResponse httpResponse) {
        try {
            Logger.log(LOG_TAG, "Teamwork API Call Result (" + apiCall + ")\n" +
                    "IsSuccess: " + httpResponse.isSuccess() + "/" + (response != null ? response.code() : "NULL") + "\n" +
                    "Timestamp: " + httpResponse.getTimestamp() + "\n" +
                    "Data: \n" + (httpResponse.getData() != null ? httpResponse.getData().toString(3) : "NULL") + "\n" +
                    "Error: \n" + (httpResponse.getError() != null ? ApiError.toJsonString(httpResponse.getError()) : "NULL"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
