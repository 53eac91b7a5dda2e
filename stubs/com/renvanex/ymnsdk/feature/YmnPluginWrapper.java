// Stand-in for the host SDK (com.renvanex.ymnsdk), which is served nowhere: only the members
// that the plug-in uses, plus a listener through which the host receives sendResult.
package com.renvanex.ymnsdk.feature;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.renvanex.ymnsdk.util.Logger;

public abstract class YmnPluginWrapper {

    /** What the host registers to receive the plug-in's results. */
    public interface ResultListener {
        void onResult(int code, String message);
    }

    private Context context;
    private ResultListener resultListener;

    public abstract String getPluginId();

    public abstract String getPluginName();

    public abstract int getPluginVersion();

    public abstract String getSdkVersion();

    /** The host passes its activity here (entrance ACTIVITY). */
    public void onInit(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public Activity getActivity() {
        return (Activity) context;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    public void sendResult(int code, String message) {
        Logger.i("sendResult " + code + " " + message);
        if (resultListener != null) {
            resultListener.onResult(code, message);
        }
    }
}
