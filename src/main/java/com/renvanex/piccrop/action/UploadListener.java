package com.renvanex.piccrop.action;

/**
 * The outcome of one {@link OSSHelper#upLoadFile} call.
 */
public interface UploadListener {

    void onComplete(String url);

    /**
     * @param errCode the service's HTTP status, or -1 when no answer came
     */
    void onError(int errCode, String message);
}
