package com.renvanex.piccrop;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.renvanex.ymnsdk.feature.YmnPluginWrapper;
import com.renvanex.ymnsdk.feature.protocol.YFunction;
import com.renvanex.ymnsdk.feature.protocol.YPlugin;
import com.soundcloud.android.crop.CropImageActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ossstandin.OssServer;

/**
 * Under Robolectric, plays the host SDK (loads a plug-in, inits it, calls its functions by name,
 * forwards activity results, collects each sendResult as "code message") and the device (answers
 * the gallery and the camera with a given image, runs the real crop screen and presses done).
 */
public class PluginHost {

    public final List<String> results = new CopyOnWriteArrayList<>();
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final YmnPluginWrapper plugin;
    /** What the gallery and the camera answer with; null cancels them. */
    public File image;

    public PluginHost(Class<? extends YmnPluginWrapper> pluginClass) throws Exception {
        if (pluginClass.getAnnotation(YPlugin.class).entrance() != YPlugin.Entrance.ACTIVITY) {
            throw new IllegalArgumentException("not an activity plug-in: " + pluginClass);
        }
        plugin = pluginClass.getDeclaredConstructor().newInstance();
        plugin.setResultListener((code, message) -> {
            System.out.println(code + " " + message);
            results.add(code + " " + message);
        });
        plugin.onInit(activity);
        // A camera app, so that resolveActivity finds one for ACTION_IMAGE_CAPTURE.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, filter);
    }

    /** The OSS server stand-in on the port of the plug-in's endpoint setting. */
    public OssServer startOssServer() throws Exception {
        OssServer server = new OssServer(Uri.parse(activity.getString(R.string.piccrop_oss_endpoint)).getPort());
        server.start();
        return server;
    }

    public void grantStoragePermissions() {
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Invokes the @YFunction of that name that takes as many strings as are given. */
    public void call(String function, String... args) throws Exception {
        for (Method method : plugin.getClass().getMethods()) {
            YFunction yFunction = method.getAnnotation(YFunction.class);
            if (yFunction != null && yFunction.name().equals(function) && method.getParameterCount() == args.length) {
                method.invoke(plugin, (Object[]) args);
                return;
            }
        }
        throw new NoSuchMethodException(function + " with " + args.length + " arguments");
    }

    /** Answers every activity the plug-in starts, forwarding each result, until none is left. */
    public void runDevice() throws Exception {
        ShadowActivity shadowActivity = shadowOf(activity);
        idle();
        ShadowActivity.IntentForResult started;
        while ((started = shadowActivity.getNextStartedActivityForResult()) != null) {
            Intent intent = started.intent;
            int resultCode = Activity.RESULT_CANCELED;
            Intent data = null;
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(CropImageActivity.class.getName())) {
                ActivityController<CropImageActivity> crop = Robolectric.buildActivity(CropImageActivity.class, intent).setup();
                idleWhile(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
                crop.get().findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
                idleWhile(() -> !crop.get().isFinishing());
                resultCode = shadowOf(crop.get()).getResultCode();
                data = shadowOf(crop.get()).getResultIntent();
            } else if (image != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
                Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
                    out.write(Files.readAllBytes(image.toPath()));
                }
                resultCode = Activity.RESULT_OK;
            } else if (image != null) {
                resultCode = Activity.RESULT_OK;
                data = new Intent().setData(Uri.fromFile(image));
            }
            plugin.onActivityResult(started.requestCode, resultCode, data);
            idle();
        }
    }

    /** Waits for a result that ends the job: anything but CROP_SUCCESS, which an upload follows. */
    public String awaitFinalResult() throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            for (String result : results) {
                if (!result.startsWith("2401 ")) {
                    return result;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void idleWhile(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
    }
}
