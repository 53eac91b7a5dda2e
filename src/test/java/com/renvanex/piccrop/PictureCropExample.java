package com.renvanex.piccrop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import ossstandin.OssServer;

/**
 * The start: runs one plug-in function as the host would, e.g.
 * mvn -q test -Dtest=PictureCropExample -Dcall=select_picture_upload,/tmp/out,a.jpg,0.5 -Dimage=/path/photo.jpg
 * -Dcall is the function name and its arguments, comma-separated (an empty one stays ""); -Dimage is what
 * the gallery and the camera answer with (without it they cancel); -Ddeny refuses the storage permissions.
 */
@RunWith(RobolectricTestRunner.class)
public class PictureCropExample {

    @Test
    public void run() throws Exception {
        String[] call = System.getProperty("call", "piccrop_select_picture,,").split(",", -1);
        PluginHost host = new PluginHost(PictureCropInterface.class);
        if (System.getProperty("image") != null) {
            host.image = new File(System.getProperty("image"));
        }
        if (System.getProperty("deny") == null) {
            host.grantStoragePermissions();
        }
        OssServer server = host.startOssServer();
        try {
            String[] args = new String[call.length - 1];
            System.arraycopy(call, 1, args, 0, args.length);
            host.call(call[0], args);
            host.runDevice();
            host.awaitFinalResult();
        } finally {
            server.stop();
        }
    }
}
