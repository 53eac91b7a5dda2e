// Stand-in for the host SDK (com.renvanex.ymnsdk), which is served nowhere: checks each permission
// on the activity and reports it; it keeps no 48-hour memory of refusals.
package com.renvanex.ymnsdk.utilslib.permission;

import android.app.Activity;
import android.content.pm.PackageManager;

public class BfDataPermissionUtils {

    public interface PermissCallback {
        void onAllow(int requestCode, String permission);

        void onAllowAll(int requestCode);

        void onDeny(int requestCode, String permission);

        void onDenyIn48Hours(int requestCode, String permission);
    }

    private final Activity activity;
    private String[] permissions = new String[0];
    private PermissCallback callback;

    private BfDataPermissionUtils(Activity activity) {
        this.activity = activity;
    }

    public static BfDataPermissionUtils newInstance(Activity activity) {
        return new BfDataPermissionUtils(activity);
    }

    public BfDataPermissionUtils setPermissions(String[] permissions) {
        this.permissions = permissions;
        return this;
    }

    public BfDataPermissionUtils setCallback(PermissCallback callback) {
        this.callback = callback;
        return this;
    }

    public void requestPermissions(int requestCode) {
        boolean allGranted = true;
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                callback.onAllow(requestCode, permission);
            } else {
                allGranted = false;
                callback.onDeny(requestCode, permission);
            }
        }
        if (allGranted) {
            callback.onAllowAll(requestCode);
        }
    }
}
