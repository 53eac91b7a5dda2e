/*
 * Runs as a host plugin that, on request, gets storage permission, takes a photo or picks a
 * gallery image, optionally crops it to a square, writes a JPEG and uploads it through OSSHelper,
 * passing a status code and message to sendResult at each outcome. The entry functions only record
 * the target folder, file name and scale rate in fields and start an external activity. The real
 * work happens later in onActivityResult, which reads those fields, so an entry function must run
 * before its result arrives. Decoding and saving go through the static bitmap helpers, which
 * shrink, re-encode and write the image.
 */
package com.renvanex.piccrop;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.renvanex.piccrop.action.OSSHelper;
import com.renvanex.piccrop.action.UploadListener;
import com.renvanex.ymnsdk.feature.YmnPluginWrapper;
import com.renvanex.ymnsdk.feature.protocol.YFunction;
import com.renvanex.ymnsdk.feature.protocol.YPlugin;
import com.renvanex.ymnsdk.util.Logger;
import com.renvanex.ymnsdk.utilslib.permission.BfDataPermissionUtils;
import com.soundcloud.android.crop.Crop;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;

@YPlugin(entrance = YPlugin.Entrance.ACTIVITY, strategy = YPlugin.Policy.FORCE)
public class PictureCropInterface extends YmnPluginWrapper {

    /**
     * Names under which the host calls the entry functions; both selectPictureUpload overloads
     * share the third name.
     */
    private final String FUNCTION_PHOTOGRAPH = "piccrop_photograph";
    private final String FUNCTION_SELECT_PICTURE = "piccrop_select_picture";
    private final String FUNCTION_SELECT_PICTURE_UPLOAD = "select_picture_upload";

    /**
     * Camera output location, set just before the camera is launched and read when
     * REQUEST_IMAGE_CAPTURE returns; null there means no capture was started by this instance.
     */
    private Uri mCurrentPhotoUri;
    /**
     * Requested as a group by every entry function; the camera or picker is launched only from
     * onAllowAll.
     */
    private String[] permissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Own request codes for the camera and the no-crop pick, routed apart from Crop.REQUEST_PICK
     * and Crop.REQUEST_CROP in onActivityResult, so they must not collide with those.
     */
    private final int REQUEST_IMAGE_CAPTURE = 123456;
    private final int REQUEST_PICK_WITHOUT_CROP = 123457;
    private final int CROP_SUCCESS = 2401;//裁剪成功回调
    private final int CROP_FAIL = 2402;//裁剪失败回调
    private final int CROP_CANCEL = 2403;//裁剪取消回调
    private final int UPLOAD_SUCCESS = 2411;//上传成功回调
    private final int UPLOAD_FAIL = 2412;//上传失败回调
    private final int PERMISSION_SUCCESS = 2413;//权限申请成功回调
    private final int PERMISSION_FAIL = 2414;//权限申请失败回调

    /**
     * Appended to the app files directory when external storage is not mounted.
     */
    private static final String IN_PATH = "/ymn-piccrop/pic/";//应用内部存储路径
    /**
     * Target folder and file name stored by the last entry function and read when the crop or pick
     * result arrives; empty values make saveBitmap fall back to a default folder and
     * "ymn_croped.jpg".
     */
    private String urlPath = "";
    private String fileName = "";
    /**
     * Scale factor for the no-crop path; null until selectPictureUpload runs, and saveBitmap
     * treats null as 0.8.
     */
    private Double mrate = null;
    private boolean mIsCrop;

    @Override
    public String getPluginId() {
        return "36";
    }

    @Override
    public String getPluginName() {
        return "piccrop";
    }

    @Override
    public int getPluginVersion() {
        return 21;
    }

    @Override
    public String getSdkVersion() {
        return "1.1.0";
    }

    @Override
    public void onInit(Context context) {
        super.onInit(context);
        // Set up before any upload, since both upload paths in onActivityResult and handleCrop
        // call OSSHelper.upLoadFile.
        OSSHelper.init(context);
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        Logger.d("requestCode = " + requestCode + " resultCode = " + resultCode + " data = " + data);
        // Camera result: only RESULT_OK with a stored photo Uri goes on to cropping; a missing Uri
        // or any other result code is sent as CROP_CANCEL with a null message.
        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            if (resultCode == Activity.RESULT_OK) {
                if (mCurrentPhotoUri != null) {
                    beginCrop(mCurrentPhotoUri);
                } else {
                    sendResult(CROP_CANCEL, null);
                }
            } else {
                sendResult(CROP_CANCEL, null);
            }
        } else if (requestCode == Crop.REQUEST_CROP) {
            if (data != null) {
                handleCrop(resultCode, data, urlPath, fileName);
            } else {
                sendResult(CROP_CANCEL, "data is null");
            }
        } else if (requestCode == Crop.REQUEST_PICK) {
            if (data != null) {
                // The Handler is bound to the calling thread's looper, so beginCrop runs about 10
                // ms after this method returns rather than inside it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        beginCrop(data.getData());
                    }
                }, 10);
            } else {
                sendResult(CROP_CANCEL, "data is null");
            }
        } else if (requestCode == REQUEST_PICK_WITHOUT_CROP) {
            // No-crop path: decode at inSampleSize 2, then scale by mrate. Example: a 4000x3000
            // image decodes to 2000x1500, and with rate 0.8 saveBitmap writes a 1600x1200 JPEG at
            // quality 80 before upload.
            if (data != null) {
                String resultPicUrl = null;
                try {
                    Bitmap bitmap = getBitmapFromUri(getActivity(), data.getData(), 2);
                    if (bitmap != null) {
                        resultPicUrl = saveBitmap(getContext(), bitmap, mrate, urlPath, fileName);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(resultPicUrl)) {
                    OSSHelper.upLoadFile(getContext(), resultPicUrl, new UploadListener() {
                        @Override
                        public void onComplete(String url) {
                            sendResult(UPLOAD_SUCCESS, url);
                        }

                        @Override
                        public void onError(int errCode, String message) {
                            sendResult(UPLOAD_FAIL, errCode + "|" + message);
                        }
                    });
                } else {
                    sendResult(UPLOAD_FAIL, "resultPicUrl is null");
                }
            } else {
                sendResult(CROP_CANCEL, "data is null");
            }
        }
        // Called for every request code, including ones this plugin does not handle.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the target folder and name, then asks for both storage permissions with request code
     * 1024; only when all are granted does the camera open. Each denial callback sends
     * PERMISSION_FAIL with the denied permission appended.
     */
    @YFunction(name = FUNCTION_PHOTOGRAPH)
    public void photograph(String path, String name) {
        urlPath = path;
        fileName = name;
        BfDataPermissionUtils.newInstance(getActivity()).setPermissions(permissions).setCallback(new BfDataPermissionUtils.PermissCallback() {
            @Override
            public void onAllow(int requestCode, String permission) {

            }

            @Override
            public void onAllowAll(int requestCode) {
                mIsCrop = true;
                dispatchTakePictureIntent();
            }

            @Override
            public void onDeny(int requestCode, String permission) {
                sendResult(PERMISSION_FAIL, "授权失败" + permission);
            }

            @Override
            public void onDenyIn48Hours(int requestCode, String permission) {
                sendResult(PERMISSION_FAIL, "48小时内授权失败" + permission);
            }
        }).requestPermissions(1024);
    }

    /**
     * Same permission flow as photograph, but opens the picker through Crop.pickImage, whose
     * result comes back as Crop.REQUEST_PICK and therefore goes through beginCrop.
     */
    @YFunction(name = FUNCTION_SELECT_PICTURE)
    public void selectPicture(String path, String name) {
        urlPath = path;
        fileName = name;
        BfDataPermissionUtils.newInstance(getActivity()).setPermissions(permissions).setCallback(new BfDataPermissionUtils.PermissCallback() {
            @Override
            public void onAllow(int requestCode, String permission) {

            }

            @Override
            public void onAllowAll(int requestCode) {
                mIsCrop = true;
                Crop.pickImage(getActivity());
            }

            @Override
            public void onDeny(int requestCode, String permission) {
                sendResult(PERMISSION_FAIL, "授权失败" + permission);
            }

            @Override
            public void onDenyIn48Hours(int requestCode, String permission) {
                sendResult(PERMISSION_FAIL, "48小时内授权失败" + permission);
            }
        }).requestPermissions(1024);
    }

    /**
     * Empty rate means 0.8; any other text is parsed with Double.valueOf, so non-numeric text
     * throws NumberFormatException before permissions are requested. The pick uses
     * REQUEST_PICK_WITHOUT_CROP, so the image is scaled and uploaded without cropping.
     */
    @YFunction(name = FUNCTION_SELECT_PICTURE_UPLOAD)
    public void selectPictureUpload(String path, String name, String rate) {
        urlPath = path;
        fileName = name;
        if (TextUtils.isEmpty(rate)) {
            mrate = 0.8;
        } else {
            mrate = Double.valueOf(rate);
        }
        BfDataPermissionUtils.newInstance(getActivity()).setPermissions(permissions).setCallback(new BfDataPermissionUtils.PermissCallback() {
            @Override
            public void onAllow(int requestCode, String permission) {

            }

            @Override
            public void onAllowAll(int requestCode) {
                mIsCrop = false;
                Crop.pickImage(getActivity(), REQUEST_PICK_WITHOUT_CROP);
            }

            @Override
            public void onDeny(int requestCode, String permission) {
                sendResult(PERMISSION_FAIL, "授权失败" + permission);
            }

            @Override
            public void onDenyIn48Hours(int requestCode, String permission) {
                sendResult(PERMISSION_FAIL, "48小时内授权失败" + permission);
            }
        }).requestPermissions(1024);
    }

    /**
     * isCrop equal to "1" takes the crop path, where mrate is stored but never used; any other
     * value takes the scaled no-crop path. isCrop is read only inside onAllowAll, so a null value
     * throws there, after permissions are granted.
     */
    @YFunction(name = FUNCTION_SELECT_PICTURE_UPLOAD)
    public void selectPictureUpload(String path, String name, String rate, final String isCrop) {
        urlPath = path;
        fileName = name;
        if (TextUtils.isEmpty(rate)) {
            mrate = 0.8;
        } else {
            mrate = Double.valueOf(rate);
        }
        BfDataPermissionUtils.newInstance(getActivity()).setPermissions(permissions).setCallback(new BfDataPermissionUtils.PermissCallback() {
            @Override
            public void onAllow(int requestCode, String permission) {

            }

            @Override
            public void onAllowAll(int requestCode) {
                if (isCrop.equals("1")) {
                    mIsCrop = true;
                    Crop.pickImage(getActivity());
                } else {
                    mIsCrop = false;
                    Crop.pickImage(getActivity(), REQUEST_PICK_WITHOUT_CROP);
                }
            }

            @Override
            public void onDeny(int requestCode, String permission) {
                sendResult(PERMISSION_FAIL, "授权失败" + permission);
            }

            @Override
            public void onDenyIn48Hours(int requestCode, String permission) {
                sendResult(PERMISSION_FAIL, "48小时内授权失败" + permission);
            }
        }).requestPermissions(1024);
    }

    /**
     * Stores the capture target in mCurrentPhotoUri and starts the camera with
     * REQUEST_IMAGE_CAPTURE; nothing is launched when no camera activity resolves or the file
     * cannot be created.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getContext().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
                // Error occurred while creating the File
            }
            Logger.d("photoFile = " + photoFile);
            // Continue only if the File was successfully created
            if (photoFile != null) {
                Uri photoURI;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//版本大于等于7
                    String pkgName = getActivity().getPackageName();
                    Logger.i("包名-->" + pkgName);
                    photoURI = FileProvider.getUriForFile(getContext(), pkgName + ".fileprovider", photoFile);
                } else {
                    photoURI = Uri.fromFile(photoFile);
                }
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // Saved before launch because the camera result Intent is not used to locate the
                // photo; onActivityResult reads this field instead.
                mCurrentPhotoUri = photoURI;
                getActivity().startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    /**
     * File.createTempFile inserts a generated part between prefix and suffix, so two captures
     * within the same second still get distinct files. When getExternalFilesDir returns null,
     * createTempFile falls back to the default temporary directory.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(System.currentTimeMillis());
        String imageFileName = "JPEG_" + timeStamp + "_";

        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        Logger.d("storageDir = " + storageDir);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        return image;
    }

    /**
     * @desc 根据URL图片的本地地址得到压缩过的Bitmap
     */
    public Bitmap getCompressedBitmapFromUri(Context context, Uri currentPhotoPath, final int reqWidth, final int reqHeight) {
        Bitmap bitmap = null;
        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            InputStream fileInputStream = context.getContentResolver().openInputStream(currentPhotoPath);
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(fileInputStream, null, options);
            fileInputStream.close();

            // Calculate inSampleSize
            // Raw height and width of image
            final int height = options.outHeight;
            final int width = options.outWidth;
            int inSampleSize = 1;

            // An image already within the requested size keeps inSampleSize 1 and is decoded at
            // full size.
            if (height > reqHeight || width > reqWidth) {

                final int halfHeight = height / 2;
                final int halfWidth = width / 2;
                // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                // height and width larger than the requested height and width.
                while ((halfHeight / inSampleSize) >= reqHeight
                        && (halfWidth / inSampleSize) >= reqWidth) {
                    inSampleSize *= 2;
                }
            }
            options.inSampleSize = inSampleSize;

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;

            // The stream is opened again because the bounds pass has already read and closed the
            // first one.
            fileInputStream = context.getContentResolver().openInputStream(currentPhotoPath);
            bitmap = BitmapFactory.decodeStream(fileInputStream, null, options);
            fileInputStream.close();

        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Shrinks the source to about 512 px, writes it to the shared cache file "ymn_croped.jpg", and
     * starts a square crop into the cache file "cropped"; the crop result comes back as
     * Crop.REQUEST_CROP.
     */
    private void beginCrop(Uri source) {
        Uri dest = Uri.fromFile(new File(getContext().getCacheDir(), "cropped"));
        try {
            // A null bitmap or null file here throws NullPointerException, which the catch below
            // turns into CROP_FAIL.
            Bitmap reSizeBitmap = getCompressedBitmapFromUri(getContext(), source, 512, 512);
            File saveBitmap = saveBitmap(getContext(), reSizeBitmap);
            Uri cropSource = Uri.fromFile(saveBitmap);
            // getContext must be an Activity for the crop screen to start; otherwise the failure
            // is reported rather than thrown.
            if (getContext() instanceof Activity) {
                Crop.of(cropSource, dest).asSquare().start(getActivity());
            } else {
                sendResult(CROP_FAIL, "context is not activity");
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendResult(CROP_FAIL, "出现异常");
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            sendResult(CROP_FAIL, "内存不足");
        }
    }

    /**
     * On RESULT_OK, decodes the crop output, writes it at full size and quality 100 to the stored
     * folder and name, reports CROP_SUCCESS with that path, then uploads. Crop.RESULT_ERROR
     * forwards the library's error message, and any other code is sent as CROP_CANCEL with the
     * Intent's text.
     */
    private void handleCrop(int resultCode, Intent result, String path, String name) {

        if (resultCode == Activity.RESULT_OK) {
            try {
                Bitmap bitmap = getBitmapFromUri(getActivity(), Crop.getOutput(result));
                // A crop output that doesn't decode, or a save that fails, ends in UPLOAD_FAIL with
                // no CROP_SUCCESS and no upload.
                String saveBitmapPath = bitmap != null ? saveBitmap(getActivity(), bitmap, path, name) : null;
                if (TextUtils.isEmpty(saveBitmapPath)) {
                    sendResult(UPLOAD_FAIL, "saveBitmapPath is null");
                    return;
                }
                sendResult(CROP_SUCCESS, saveBitmapPath);
                OSSHelper.upLoadFile(getContext(), saveBitmapPath, new UploadListener() {
                    @Override
                    public void onComplete(String url) {
                        sendResult(UPLOAD_SUCCESS, url);
                    }

                    @Override
                    public void onError(int errCode, String message) {
                        sendResult(UPLOAD_FAIL, errCode + "|" + message);
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                sendResult(UPLOAD_FAIL, "出现异常");
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                sendResult(UPLOAD_FAIL, "内存不足");
            }
        } else if (resultCode == Crop.RESULT_ERROR) {
            sendResult(CROP_FAIL, Crop.getError(result).getMessage());
        } else {
            sendResult(CROP_CANCEL, result + "");
        }
    }

    /**
     * Returns null when the bounds pass reports -1 for width or height, meaning the stream could
     * not be decoded. Otherwise the image is decoded at getInSampleSize and quality-compressed by
     * compressImage, which can also return null.
     */
    public static Bitmap getBitmapFromUri(Activity ac, Uri uri) throws FileNotFoundException, IOException, OutOfMemoryError {
        InputStream input = ac.getContentResolver().openInputStream(uri);
        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        onlyBoundsOptions.inJustDecodeBounds = true;
        onlyBoundsOptions.inDither = true;//optional
        onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
        BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
        input.close();
        int originalWidth = onlyBoundsOptions.outWidth;
        int originalHeight = onlyBoundsOptions.outHeight;
        if ((originalWidth == -1) || (originalHeight == -1))
            return null;
        //图片分辨率以512x512为标准
        float hh = 512f;
        float ww = 512f;
        //缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
        int be = 1;//be=1表示不缩放
        if (originalWidth > originalHeight && originalWidth > ww) {//如果宽度大的话根据宽度固定大小缩放
            be = (int) (originalWidth / ww);
        } else if (originalWidth < originalHeight && originalHeight > hh) {//如果高度高的话根据高度固定大小缩放
            be = (int) (originalHeight / hh);
        }
        //比例压缩
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // The sample size comes from getInSampleSize; the 512-based be value plays no part in the
        // decode.
        bitmapOptions.inSampleSize = getInSampleSize(onlyBoundsOptions);//be=2表示缩放1/2
        bitmapOptions.inDither = true;//optional
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
        input = ac.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
        input.close();
        return compressImage(bitmap);//再进行质量压缩
    }

    /**
     * Divides the longer side by 960 and rounds up. Examples: 3000x4000 is taller, so
     * ceil(4000/960) = 5; 1000x1000 takes the width branch, so ceil(1000/960) = 2; 960x960 is not
     * above 960 and gives 1.
     */
    public static int getInSampleSize(BitmapFactory.Options onlyBoundsOptions) {
        double ratio = 1;
        double numerator = 0.0f;//分子
        double denominator = 960.0f;//分母
        int originalWidth = onlyBoundsOptions.outWidth;
        int originalHeight = onlyBoundsOptions.outHeight;
        if (originalHeight > originalWidth && originalHeight > denominator) {//如果高度高的话根据高度固定大小缩放
            numerator = originalHeight;
            ratio = Math.ceil(numerator / denominator);
        } else if (originalHeight <= originalWidth && originalWidth > denominator) {//如果宽度大的话根据宽度固定大小缩放
            numerator = originalWidth;
            ratio = Math.ceil(numerator / denominator);
        } else {
            ratio = 1;
        }
        System.out.println("压缩前分辨率：" + originalWidth + "*" + originalHeight + "     压缩倍数：" + (int) ratio);
        return (int) ratio;
    }

    /**
     * Decodes with the caller's sample size and no quality pass. Example: 2 halves each side, so
     * 4000x3000 becomes 2000x1500; unreadable bounds return null.
     */
    public static Bitmap getBitmapFromUri(Activity ac, Uri uri, int bitmapOptionsSample) throws FileNotFoundException, IOException, OutOfMemoryError {
        InputStream input = ac.getContentResolver().openInputStream(uri);
        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        onlyBoundsOptions.inJustDecodeBounds = true;
        onlyBoundsOptions.inDither = true;//optional
        onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
        BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
        input.close();
        int originalWidth = onlyBoundsOptions.outWidth;
        int originalHeight = onlyBoundsOptions.outHeight;
        Logger.e("originalWidth = " + originalWidth + " originalHeight = " + originalHeight);
        if ((originalWidth == -1) || (originalHeight == -1))
            return null;
        //比例压缩
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inSampleSize = bitmapOptionsSample;//2表示缩放1/2
        bitmapOptions.inDither = true;//optional
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
        input = ac.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
        input.close();
        return bitmap;
    }

    /**
     * @desc 质量压缩方法
     */
    public static Bitmap compressImage(Bitmap image) {
        try {
            int options = 100;
            int getKB;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG, 100, baos);//质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
            // Integer division rounds down, so 100.9 KB counts as 100 and ends the loop.
            getKB = baos.toByteArray().length / 1024;//循环判断如果压缩后图片是否大于100kb，大于继续压缩
            while (getKB > 100 && options > 20) {  //循环判断如果压缩后图片是否大于100kb,大于继续压缩
                baos.reset();//重置baos即清空baos
                image.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中
                options -= 10;//每次都减少10
                getKB = baos.toByteArray().length / 1024;//返回字节流大小
            }
            ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());//把压缩后的数据baos存放到ByteArrayInputStream中
            return BitmapFactory.decodeStream(isBm, null, null);//把ByteArrayInputStream数据生成图片
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Always writes to the same name, "ymn_croped.jpg", overwriting the previous file. The mounted
     * branch uses the app's internal cache directory, and the other branch uses the files
     * directory plus IN_PATH. Returns null on IOException or OutOfMemoryError; other exceptions,
     * such as a null bitmap, propagate.
     */
    public static File saveBitmap(Context context, Bitmap bmp) {
        String path;
        // 判断sd卡是否存在
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            path = context.getCacheDir().getPath() + File.separator;
        } else {
            // data文件路径不需要根目录权限
            path = context.getApplicationContext().getFilesDir().getAbsolutePath() + IN_PATH;
        }
        File file = null;
        try {
            file = new File(path + "ymn_croped.jpg");
            if (!file.exists()) {
                // Needed for the IN_PATH subfolders, which may not exist yet; createNewFile fails
                // without its parent directory.
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            //对bitmap进行压缩处理
            // 根据图片的宽和高,以及指定好缩放的系数
            Bitmap returnBm = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(returnBm);
            Rect rect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
            canvas.drawBitmap(bmp, null, rect, null);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            returnBm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] byteArray = baos.toByteArray();
            // The stream is closed in finally, so a failed write does not leave the file handle
            // open.
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            try {
                fileOutputStream.write(byteArray);
                fileOutputStream.flush();
            } finally {
                fileOutputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }

        return file;
    }

    /**
     * Adds a trailing slash when needed, so "/x/pics" with "a.jpg" becomes "/x/pics/a.jpg". An
     * empty path falls back to the same directories as the two-argument overload, and an empty
     * name falls back to "ymn_croped.jpg". Returns the absolute path, or null on IOException or
     * OutOfMemoryError.
     */
    public static String saveBitmap(Context context, Bitmap bmp, String path, String name) {
        if (!TextUtils.isEmpty(path)) {
            if (!path.endsWith("/")) {
                path = path + "/";
            }
        } else {
            // 判断sd卡是否存在
            boolean sdCardExist = Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED);
            if (sdCardExist) {
                path = context.getCacheDir().getPath() + File.separator;
            } else {
                // data文件路径不需要根目录权限
                path = context.getApplicationContext().getFilesDir().getAbsolutePath() + IN_PATH;
            }
        }

        if (TextUtils.isEmpty(name)) {
            name = "ymn_croped.jpg";
        }

        File file = null;
        try {
            file = new File(path + name);
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            //对bitmap进行压缩处理
            // 根据图片的宽和高,以及指定好缩放的系数
            Bitmap returnBm = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(returnBm);
            Rect rect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
            canvas.drawBitmap(bmp, null, rect, null);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            returnBm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] byteArray = baos.toByteArray();
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            try {
                fileOutputStream.write(byteArray);
                fileOutputStream.flush();
            } finally {
                fileOutputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }

        return file.getAbsolutePath();
    }

    /**
     * Scales both sides by mRate, dropping fractions, and encodes at quality 80. Example: 999x750
     * at 0.8 gives 799x600. mRate must leave both sides at least 1 pixel: a zero or negative size
     * makes createBitmap throw IllegalArgumentException, which this method does not catch.
     */
    public static String saveBitmap(Context context, Bitmap bmp, Double mRate, String path, String name) {
        if (!TextUtils.isEmpty(path)) {
            if (!path.endsWith("/")) {
                path = path + "/";
            }
        } else {
            // 判断sd卡是否存在
            boolean sdCardExist = Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED);
            if (sdCardExist) {
                path = context.getCacheDir().getPath() + File.separator;
            } else {
                // data文件路径不需要根目录权限
                path = context.getApplicationContext().getFilesDir().getAbsolutePath() + IN_PATH;
            }
        }

        if (TextUtils.isEmpty(name)) {
            name = "ymn_croped.jpg";
        }
        if (mRate == null) {
            mRate = 0.8;
        }
        File file = null;
        try {
            file = new File(path + name);
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            //对bitmap进行压缩处理
            // 根据图片的宽和高,以及指定好缩放的系数
            Bitmap returnBm = Bitmap.createBitmap((int) (bmp.getWidth() * mRate), (int) (bmp.getHeight() * mRate),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(returnBm);
            // The destination rectangle matches the scaled bitmap, so drawBitmap stretches the
            // whole source into it and does the resize.
            Rect rect = new Rect(0, 0, (int) (bmp.getWidth() * mRate), (int) (bmp.getHeight() * mRate));
            canvas.drawBitmap(bmp, null, rect, null);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            returnBm.compress(Bitmap.CompressFormat.JPEG, 80, baos);
            byte[] byteArray = baos.toByteArray();
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            try {
                fileOutputStream.write(byteArray);
                fileOutputStream.flush();
            } finally {
                fileOutputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }

        return file.getAbsolutePath();
    }
}
