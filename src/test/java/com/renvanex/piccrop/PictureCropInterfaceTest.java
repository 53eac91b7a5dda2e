/*
 * Drives each public function of PictureCropInterface through PluginHost under Robolectric, with
 * an OssServer on the endpoint's port, and checks the "code message" results the plug-in sends, in
 * order. Before each test, setUp grants storage permissions, supplies a 1600x1200 JPEG as the
 * gallery and camera answer, and starts the server; tearDown stops it. Each test calls a function,
 * then runDevice to answer the activities it starts, then usually awaitFinalResult, because the
 * upload finishes on the SDK's thread.
 */
package com.renvanex.piccrop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import ossstandin.OssServer;

/**
 * Each job through the plug-in as the host joins it (PluginHost), with the OSS server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PictureCropInterfaceTest {

    /**
     * Gives each test fresh folders, so output files and the source JPEG never carry over between
     * tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PluginHost host;
    private OssServer server;
    private String dir;

    @Before
    public void setUp() throws Exception {
        host = new PluginHost(PictureCropInterface.class);
        host.grantStoragePermissions();
        host.image = jpeg(1600, 1200);
        server = host.startOssServer();
        // FileProvider caches its roots per authority for the process; each test has new folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        dir = folder.newFolder("out").getPath();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void selectPictureCropsSquareSavesAndUploadsIt() throws Exception {
        host.call("piccrop_select_picture", dir, "a.jpg");
        host.runDevice();
        String upload = assertCroppedSquareThenUploaded("a.jpg");

        // substring(5) drops the "2411 " prefix and leaves the URL. The bytes that the server
        // serves back must equal the saved crop, which proves the upload sent that file.
        try (InputStream in = new URL(upload.substring(5)).openStream()) {
            assertArrayEquals(Files.readAllBytes(new File(dir, "a.jpg").toPath()), in.readAllBytes());
        }
    }

    @Test
    public void selectPictureUploadScalesTheHalfSizeDecodeByRate() throws Exception {
        host.call("select_picture_upload", dir, "b.jpg", "0.5");
        host.runDevice();

        // The decode of 1600x1200 uses inSampleSize 2 (1600/960 rounded up), giving 800x600, and
        // rate 0.5 scales that to 400x300. There is exactly one result because no crop step runs.
        assertTrue(host.awaitFinalResult().startsWith("2411 http"));
        assertEquals(1, host.results.size());
        assertArrayEquals(new int[]{400, 300}, size(dir + "/b.jpg"));
    }

    @Test
    public void selectPictureUploadCropsOnlyForIsCropOne() throws Exception {
        host.call("select_picture_upload", dir, "c.jpg", "0.5", "1");
        host.runDevice();
        assertCroppedSquareThenUploaded("c.jpg");

        // awaitFinalResult returns the first non-2401 entry, so without clearing it would return
        // the first run's upload again.
        host.results.clear();
        // "true" is not taken as a crop request: the result is the scaled 400x300 upload with no
        // 2401 step.
        host.call("select_picture_upload", dir, "d.jpg", "0.5", "true");
        host.runDevice();
        assertTrue(host.awaitFinalResult().startsWith("2411 http"));
        assertEquals(1, host.results.size());
        assertArrayEquals(new int[]{400, 300}, size(dir + "/d.jpg"));
    }

    @Test
    public void photographCropsTheCameraPictureAndUploadsIt() throws Exception {
        // PluginHost answers the camera by writing the image into the EXTRA_OUTPUT Uri, and the
        // picture then goes through the same crop and upload path.
        host.call("piccrop_photograph", dir, "e.jpg");
        host.runDevice();
        assertCroppedSquareThenUploaded("e.jpg");
    }

    @Test
    public void unreadablePickOrUnwritableFolderFailsTheCrop() throws Exception {
        File picture = host.image;
        // The picker answers with a file that does not exist, so the crop step fails with 2402.
        host.image = new File(dir, "missing.jpg");
        host.call("piccrop_select_picture", dir, "i.jpg");
        host.runDevice();
        assertEquals(Arrays.asList("2402 出现异常"), host.results);

        host.results.clear();
        host.image = picture;
        // No folder can be created under a regular file, so the save path is missing; 2412 is the
        // only result and no upload follows.
        host.call("piccrop_select_picture", folder.newFile("notafolder").getPath() + "/sub", "i.jpg");
        host.runDevice();
        assertEquals(Arrays.asList("2412 saveBitmapPath is null"), host.results);
    }

    @Test
    public void refusedPermissionsFailEveryFunctionAndStartNothing() throws Exception {
        // Overrides the grant from setUp for this test only.
        shadowOf(host.activity.getApplication()).denyPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (String[] call : new String[][]{{"piccrop_select_picture", dir, "f.jpg"},
                {"select_picture_upload", dir, "f.jpg", ""}, {"select_picture_upload", dir, "f.jpg", "", "1"},
                {"piccrop_photograph", dir, "f.jpg"}}) {
            host.results.clear();
            host.call(call[0], Arrays.copyOfRange(call, 1, call.length));
            // Every function and arity must report both refusals in request order and start no
            // activity, not even the picker or camera.
            assertEquals(Arrays.asList("2414 授权失败android.permission.READ_EXTERNAL_STORAGE",
                    "2414 授权失败android.permission.WRITE_EXTERNAL_STORAGE"), host.results);
            assertNull(shadowOf(host.activity).getNextStartedActivity());
        }
    }

    @Test
    public void cancelledPickerOrCameraEndsInCropCancel() throws Exception {
        host.image = null;
        host.call("piccrop_select_picture", dir, "g.jpg");
        host.runDevice();
        host.call("select_picture_upload", dir, "g.jpg", "");
        host.runDevice();
        host.call("piccrop_photograph", dir, "g.jpg");
        host.runDevice();

        // All three cancel with 2403; the two picker calls report missing data, while the camera
        // call carries a different message.
        assertEquals(Arrays.asList("2403 data is null", "2403 data is null", "2403 null"), host.results);
    }

    @Test
    public void uploadWithTheServerDownEndsInUploadFail() throws Exception {
        // With nothing listening on the endpoint, OSSHelper takes its client-failure branch.
        server.stop();
        host.call("select_picture_upload", dir, "h.jpg", "");
        host.runDevice();

        String result = host.awaitFinalResult();
        // The -1 is the status that OSSHelper reports when no service answer came.
        assertTrue(result, result.startsWith("2412 -1|"));
    }

    @Test
    public void emptyPathNameAndRateFallBackToDefaults() throws Exception {
        // Empty path, name and rate fall back to defaults. The 640x480 result is the 800x600
        // half-size decode times 0.8. With external storage mounted, the file lands in the cache
        // folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.call("select_picture_upload", "", "", "");
        host.runDevice();
        assertTrue(host.awaitFinalResult().startsWith("2411 http"));
        assertArrayEquals(new int[]{640, 480}, size(host.activity.getCacheDir() + "/ymn_croped.jpg"));

        // When storage is unmounted, the default folder moves under the files folder, in
        // ymn-piccrop/pic.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        host.results.clear();
        host.call("select_picture_upload", "", "", "");
        host.runDevice();
        assertTrue(host.awaitFinalResult().startsWith("2411 http"));
        assertArrayEquals(new int[]{640, 480},
                size(host.activity.getFilesDir() + "/ymn-piccrop/pic/ymn_croped.jpg"));
    }

    @Test
    public void inSampleSizeDividesTheLongerSideBy960RoundedUp() {
        // The longer side is divided by 960 and rounded up: 2000/960 is about 2.08, which gives 3,
        // and 4000/960 is about 4.17, which gives 5.
        assertEquals(3, PictureCropInterface.getInSampleSize(bounds(1000, 2000)));
        assertEquals(5, PictureCropInterface.getInSampleSize(bounds(4000, 3000)));
        // An exact 960 gives 1, so a side up to 960 is decoded at full size.
        assertEquals(1, PictureCropInterface.getInSampleSize(bounds(960, 500)));
    }

    /** CROP_SUCCESS with a square JPEG at dir/name, then UPLOAD_SUCCESS; returns the upload result. */
    private String assertCroppedSquareThenUploaded(String name) throws InterruptedException {
        // Waits past the 2401 entry for the upload that follows it.
        String upload = host.awaitFinalResult();
        // The crop result must come first and name the file saved under dir.
        assertEquals("2401 " + dir + "/" + name, host.results.get(0));
        int[] size = size(dir + "/" + name);
        assertEquals(size[0], size[1]);
        // The endpoint setting points at the loopback server, so the URL must start there.
        assertTrue(upload, upload.startsWith("2411 http://127.0.0.1:"));
        return upload;
    }

    private static BitmapFactory.Options bounds(int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = width;
        options.outHeight = height;
        return options;
    }

    private File jpeg(int width, int height) throws Exception {
        // The fixed file name means jpeg can be called only once per test, because newFile fails
        // if the file already exists.
        File file = folder.newFile("source.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static int[] size(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the header, so the size is checked without decoding the pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new int[]{options.outWidth, options.outHeight};
    }
}
