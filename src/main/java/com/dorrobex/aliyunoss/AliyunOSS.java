/*
 * Connects an OSS object-storage client to script calls from the UZModule web-view framework, so a
 * page can upload a local file, download an object to a local path and delete an object. The page
 * must call initOSSClient first. That call builds the shared client on a worker thread, and until
 * the client exists, upload, download and delete return without doing anything. Requests are
 * signed either with a plain key pair or, when a server URL is given, by a custom signer that
 * posts each string to that URL over OkHttp and uses the reply body as the signature. Results,
 * progress and errors go back to the caller's UZModuleContext through the two callback overloads.
 */
package com.dorrobex.aliyunoss;

import android.os.Build;
import android.text.TextUtils;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSCustomSignerCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.DeleteObjectRequest;
import com.alibaba.sdk.android.oss.model.DeleteObjectResult;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AliyunOSS extends UZModule {
    /**
     * The worker thread in initOSSClient assigns this client, and every other operation reads it.
     * It stays null until that thread finishes, and a later init call replaces it.
     */
    private OSS mOssClient;
    boolean isSuccess = false;

    public AliyunOSS(UZWebView webView) {
        super(webView);
    }

    /**
     * Reads the four parameters and builds the client on a new thread instead of the calling one.
     * The credential provider chosen here decides how every later request is signed.
     */
    public void jsmethod_initOSSClient(final UZModuleContext uzContext) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String accessKeyId = uzContext.optString("accessKeyId");
                String accessKeySecret = uzContext.optString("accessKeySecret");
                String endpoint = uzContext.optString("endpoint");
                String serverUrl = uzContext.optString("serverUrl");

                OSSCredentialProvider credentialProvider;

                // A non-empty serverUrl takes priority, so the key pair is ignored and each
                // request is signed remotely. With an empty serverUrl the key pair is used exactly
                // as given, even if it is empty.
                if (!TextUtils.isEmpty(serverUrl)) {
                    credentialProvider = new OSSCustomSignerCredentialProvider() {
                        @Override
                        public String signContent(String content) {
                            // The SDK hands over the content to sign, which is sent as the single
                            // form field signContent. Because the HTTP call blocks, the calling
                            // thread waits for the reply up to the OkHttp timeouts.
                            HashMap<String, String> hashMap = new HashMap<>();
                            hashMap.put("signContent", content);
                            return requestPostBySync(serverUrl, hashMap);
                        }
                    };
                } else {
                    credentialProvider = new OSSPlainTextAKSKCredentialProvider(accessKeyId, accessKeySecret);
                }

                mOssClient = new OSSClient(context().getApplicationContext(), endpoint, credentialProvider);
                // Reports the outcome through the boolean callback, which sends a status object to
                // the page.
                if (mOssClient != null) {
                    callback(uzContext, true);
                }else{
                    callback(uzContext, false);
                }
            }
        }).start();

    }


    public void jsmethod_upload(final UZModuleContext uzContext) {
        // Without an initialized client the method returns with no callback, so the page gets
        // neither progress nor an error.
        if (mOssClient != null) {
            String bucketName = uzContext.optString("bucketName");
            String objectKey = uzContext.optString("objectKey");
            String filePath = uzContext.optString("file");

            // makeRealPath converts the page-supplied path into the path that is given to the SDK.
            filePath = uzContext.makeRealPath(filePath);

            PutObjectRequest put = new PutObjectRequest(bucketName, objectKey, filePath);

            put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
                @Override
                public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                    JSONObject ret = new JSONObject();
                    try {
                        // The percentage is truncated: 512 of 2048 bytes gives 25, and 2047 of
                        // 2048 gives 99. If totalSize is 0, the float division yields NaN, which
                        // casts to 0, or Infinity, which casts to Integer.MAX_VALUE.
                        ret.put("progress", (int) (((float) currentSize / totalSize) * 100));
                        callback(uzContext, ret, null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            // On success the page receives oper complete with the request id and ETag. This goes
            // through the same error-routed callback that carries progress, so the page tells
            // events apart by their keys.
            mOssClient.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                @Override
                public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("oper", "complete");
                        ret.put("requestId", result.getRequestId());
                        ret.put("etag", result.getETag());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback(uzContext, ret, null);
                }

                // The client exception is checked before the service exception, with else-if, so
                // at most one error object is sent. If both are null, nothing is sent.
                @Override
                public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                    // 请求异常
                    if (clientException != null) {
                        // 客户端异常，如网络异常等
                        clientException.printStackTrace();
                        JSONObject err = new JSONObject();
                        try {
                            err.put("msg", clientException.getMessage());
                            callback(uzContext, null, err);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (serviceException != null) {
                        // 服务异常
                        JSONObject err = new JSONObject();
                        try {
                            err.put("code", serviceException.getErrorCode());
                            err.put("msg", serviceException.getMessage());
                            err.put("requestId", serviceException.getRequestId());
                            err.put("hostId", serviceException.getHostId());
                            callback(uzContext, null, err);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Sends both results and errors through moduleContext.error, with false as the last argument.
     * Upload progress, upload completion and every upload and download failure use this path.
     */
    public void callback(UZModuleContext moduleContext, JSONObject ret, JSONObject err) {
        moduleContext.error(ret, err, false);
    }
    /**
     * Sends a download percentage through success, unlike the ret/err overload. If a JSONException
     * occurs, that one update is dropped.
     */
    public void callbackForDownload(UZModuleContext moduleContext, int progress) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("progress", progress);
            moduleContext.success(ret, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void jsmethod_download(final UZModuleContext uzContext) {
        if (mOssClient != null) {
            String bucketName = uzContext.optString("bucketName");
            String objectKey = uzContext.optString("objectKey");
            String process = uzContext.optString("process");
            // The save path is resolved before the request starts. The file is created, or
            // truncated if it exists, only when the object body arrives.
            String saveFileName = uzContext.makeRealPath(uzContext.optString("saveFileName"));

            GetObjectRequest get = new GetObjectRequest(bucketName, objectKey);

            // 设置图片处理参数（x-oss-process）
            if (!TextUtils.isEmpty(process)){
                get.setxOssProcess(process);
            }

            mOssClient.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                @Override
                public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                    // The body is streamed to disk on the SDK's callback thread in 4096-byte
                    // chunks.
                    // 获取到文件流，并保存到本地
                    try (InputStream inputStream = result.getObjectContent();
                         FileOutputStream fileOutputStream = new FileOutputStream(saveFileName)) {
                        byte[] buffer = new byte[4096];
                        int len;
                        int lastProgress = 0;
                        int currentLength = 0;
                        // The completion object is built before the stream is read, and
                        // contentLength is added only after the loop. It therefore records the
                        // bytes actually written, not the length the server declared.
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("oper", "complete");
                            ret.put("path", saveFileName);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        while ((len = inputStream.read(buffer)) != -1) {
                            fileOutputStream.write(buffer, 0, len);
                            currentLength += len;

                            // Example for a 10000-byte object. After 4096 bytes the progress is 40
                            // and 0 is reported. After 8192 it is 81 and 40 is reported. After
                            // 10000 it is 100 and 81 is reported.
                            int progress = (int) (((float) currentLength / result.getContentLength()) * 100);
                            if (progress != lastProgress) {
                                // reports the previously reached percentage, then advances
                                callbackForDownload(uzContext, lastProgress);
                                lastProgress = progress;
                            }
                        }

                        // For a body of the declared length, the loop never reports 100 itself, so
                        // this call delivers 100 ahead of the completion object.
                        try {
                            callbackForDownload(uzContext, 100);
                            ret.put("contentLength", currentLength);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callback(uzContext, ret, null);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Any read or write failure, including a save path that cannot be opened,
                        // is reported with code -1 and the exception message. Bytes already
                        // written stay in the file.
                        JSONObject err = new JSONObject();
                        try {
                            err.put("code", -1);
                            err.put("msg", e.getMessage());
                            callback(uzContext, null, err);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                }

                // Unlike upload, the two checks are independent, so a failure carrying both
                // exceptions sends two error objects. The client case sends a fixed message
                // instead of the exception text.
                @Override
                public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
                    // 请求异常
                    if (clientException != null) {
                        // 客户端异常，如网络异常等
                        clientException.printStackTrace();
                        JSONObject err = new JSONObject();
                        try {
                            err.put("msg", "download failed");
                            callback(uzContext, null, err);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (serviceException != null) {
                        // 服务异常
                        JSONObject err = new JSONObject();
                        try {
                            err.put("code", serviceException.getErrorCode());
                            err.put("msg", serviceException.getMessage());
                            err.put("requestId", serviceException.getRequestId());
                            err.put("hostId", serviceException.getHostId());
                            callback(uzContext, null, err);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    public void jsmethod_deleteObject(final UZModuleContext uzContext){
        if (mOssClient != null){
            String bucketName = uzContext.optString("bucketName");
            String objectKey = uzContext.optString("objectKey");

            // The delete runs only when both bucketName and objectKey are non-empty; otherwise the
            // page receives no callback at all.
            if (!TextUtils.isEmpty(bucketName) && !TextUtils.isEmpty(objectKey)){
                DeleteObjectRequest delete = new DeleteObjectRequest(bucketName, objectKey);
                mOssClient.asyncDeleteObject(delete, new OSSCompletedCallback<DeleteObjectRequest, DeleteObjectResult>() {
                    @Override
                    public void onFailure(DeleteObjectRequest request, ClientException clientException, ServiceException serviceException) {
                        // Both outcomes use the boolean callback, so the SDK's exception details
                        // are not passed to the page.
                        callback(uzContext,false);
                    }

                    @Override
                    public void onSuccess(DeleteObjectRequest request, DeleteObjectResult result) {
                        callback(uzContext,true);
                    }
                });
            }
        }
    }

    /**
     * Wraps status in a status object and also passes the same boolean as success's second
     * argument. True and false results therefore differ in that flag as well as in the payload.
     */
    public void callback(UZModuleContext moduleContext, boolean status) {
        JSONObject ret = new JSONObject();

        try {
            ret.put("status", status);
            moduleContext.success(ret, status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Blocks the calling thread. Returns the response body on a successful status, and returns
     * null on an unsuccessful status or on any exception, including a timeout.
     */
    private String requestPostBySync(String url, HashMap<String, String> paramsMap){
        // A new client with 10-second connect, read and write timeouts is built on every call, so
        // signing requests share no client or connection pool.
        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build();
        try{
            StringBuilder tempParams = new StringBuilder();
            int pos = 0;
            // Joins entries as key=value separated by &, URL-encoding only the values as UTF-8.
            // For example, a content of a b&c becomes signContent=a+b%26c. HashMap iteration order
            // is unspecified, which does not matter with the single field used here.
            for (String key : paramsMap.keySet()) {
                if (pos > 0) {
                    tempParams.append("&");
                }
                tempParams.append(String.format("%s=%s", key, URLEncoder.encode(paramsMap.get(key), "utf-8")));
                pos++;
            }
            String params = tempParams.toString();

            // The form-encoded text is sent with a text/plain content type, not a form media type.
            RequestBody body = RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), params);
            Request request = addHeaders().url(url).post(body).build();
            Call call = okHttpClient.newCall(request);
            Response response = call.execute();
            // string() reads the whole body and closes it, so only the unsuccessful path needs the
            // explicit close below.
            if (response.isSuccessful()){
                return response.body().string();
            }
            response.close();
        }catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Every signing request carries these fixed header values plus the device model and OS release
     * read from Build.
     */
    private Request.Builder addHeaders(){
        Request.Builder builder = new Request.Builder()
                .addHeader("Connection", "keep-alive")
                .addHeader("platform", "2")
                .addHeader("phoneModel", Build.MODEL) // 手机型号
                .addHeader("systemVersion", Build.VERSION.RELEASE) // 系统版本
                .addHeader("appVersion", "3.2.0");
        return builder;
    }
}
