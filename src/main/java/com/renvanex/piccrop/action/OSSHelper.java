/*
 * Keeps one static OSS client and bucket name, built by init from string resources, and uploads
 * local files through that client asynchronously. init must run before upLoadFile, because
 * upLoadFile reads both static fields; calling init again replaces the client for later uploads.
 * The result comes back through the UploadListener: on success it gets the public URL of the new
 * object, and on failure it gets a status code and a message.
 */
package com.renvanex.piccrop.action;

import android.content.Context;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.renvanex.piccrop.R;

import java.io.File;
import java.util.UUID;

/**
 * Uploads the plug-in's pictures to OSS, with the settings in res/values/piccrop_oss.xml.
 */
public class OSSHelper {

    /**
     * Shared by every upload; both fields stay null until init has run.
     */
    private static OSS oss;
    private static String bucket;

    public static void init(Context context) {
        bucket = context.getString(R.string.piccrop_oss_bucket);
        oss = new OSSClient(context.getApplicationContext(),
                context.getString(R.string.piccrop_oss_endpoint),
                new OSSPlainTextAKSKCredentialProvider(
                        context.getString(R.string.piccrop_oss_access_key_id),
                        context.getString(R.string.piccrop_oss_access_key_secret)));
    }

    /**
     * Puts the file under a key made from its name, unique per upload. The listener is called on
     * the SDK's own thread.
     */
    public static void upLoadFile(Context context, String filePath, final UploadListener listener) {
        // The random UUID prefix keeps two uploads of the same file name apart; for example,
        // /tmp/out/a.jpg becomes "<uuid>_a.jpg". The context parameter is not read.
        final String key = UUID.randomUUID() + "_" + new File(filePath).getName();
        PutObjectRequest request = new PutObjectRequest(bucket, key, filePath);
        oss.asyncPutObject(request, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                // The URL is built from the same bucket and key that were just written, so the
                // caller can fetch exactly this object.
                listener.onComplete(oss.presignPublicObjectURL(bucket, key));
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException,
                                  ServiceException serviceException) {
                // A service answer takes precedence and supplies its HTTP status. Otherwise the
                // failure happened on the client side, for example with no server listening, and
                // -1 is reported as UploadListener documents.
                if (serviceException != null) {
                    listener.onError(serviceException.getStatusCode(), serviceException.getMessage());
                } else {
                    listener.onError(-1, clientException.getMessage());
                }
            }
        });
    }
}
