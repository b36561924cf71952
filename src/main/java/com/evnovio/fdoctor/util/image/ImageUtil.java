/*
 * Starts camera, gallery and crop activities for a result, builds timestamped file paths in one
 * external-storage folder, and sends images or audio to the server. A caller starts a capture or
 * pick, then passes the chosen Uri to startCropImage, keeping the returned Uri or path because the
 * result intents are told apart only by the request codes in Constants. Finished images go to
 * uploadImage or upload, which Base64-encode the file and post it through HttpManager as
 * "set.picture.add". Audio goes to uploadAudio as a multipart POST on its own thread. Each upload
 * reports the server's "spath" value through UploadImageListener.
 */
package com.evnovio.fdoctor.util.image;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnovio.fdoctor.R;
import com.evnovio.fdoctor.data.database.AudioHelper;
import com.evnovio.fdoctor.model.Resp;
import com.evnovio.fdoctor.util.Constants;
import com.evnovio.fdoctor.util.net.http.HttpManager;
import com.evnovio.fdoctor.util.net.http.HttpParamTools;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.http.util.TextUtils;

/**
 * Holds only static members and no per-call state; every generated file lands under FILE_SAVEPATH
 * except the temporary file written by upload.
 */
public final class ImageUtil {

    /**
     * uploadImage calls this only on success, while upload and uploadAudio also call it with null
     * on failure. uploadAudio calls it from its worker thread.
     */
    public interface UploadImageListener {
        public void onImageUploaded(String imageUrl);
    }

    private static String TAG = "ImageUtil";

    /**
     * Resolved once when the class loads, so every later call uses the external storage directory
     * as it was at that moment.
     */
    private static final String FILE_SAVEPATH = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/FeiDoctor/Images/";
    /**
     * Side length in pixels of the square crop output, also the target size upload decodes to
     * before re-compressing.
     */
    private static final int CROP_SIZE = 200;

    /**
     * Creates an empty timestamped JPEG file and asks a camera app to write into it. If storage is
     * not mounted or the file cannot be created, getCaptureImageUri gives null, the intent is
     * still started, and null is returned.
     */
    public static Uri startCaptureImage(Activity activity) {
        Uri filePath = getCaptureImageUri(activity.getApplicationContext());
        Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, filePath);
        activity.startActivityForResult(intentFromCapture, Constants.CODE_CAPTURE_IMAGE);
        return filePath;
    }

    /**
     * The picked item's content Uri comes back in the result for CODE_PICK_IMAGE and can be passed
     * to startCropImage.
     */
    public static void startPickImage(Activity activity) {
        Intent intentFromGallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(intentFromGallery, Constants.CODE_PICK_IMAGE);
    }

    /**
     * The output path is computed first so the crop result is written to a new fd_crop_ file whose
     * extension follows the source. If storage is not mounted, getCropImagePath returns null and
     * new File(null) throws NullPointerException before any intent starts.
     */
    public static String startCropImage(Activity activity, Uri uri) {
        String outputPath = getCropImagePath(activity.getApplicationContext(), uri);

        File out = new File(outputPath);
        Uri outUri = Uri.fromFile(out);

        Log.d(TAG, "=====> startCropImage: data=" + uri + ", uri=" + outUri);
        // The crop action writes its result to outUri instead of returning a bitmap, so the caller
        // reads the returned path once CODE_CROP_IMAGE comes back.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1); // 裁剪框比例
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", CROP_SIZE); // 输出图片大小
        intent.putExtra("outputY", CROP_SIZE);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        activity.startActivityForResult(intent, Constants.CODE_CROP_IMAGE);
        return outputPath;
    }

    /**
     * Uses a caller-chosen output Uri: no file is created here and the same Uri is returned
     * unchanged.
     */
    public static Uri startCaptureImage(Activity activity, Uri uri) {
        Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        activity.startActivityForResult(intentFromCapture, Constants.CODE_CAPTURE_IMAGE);
        return uri;
    }

    /**
     * Returns a plain path and creates the empty file so it exists before anything writes to it.
     * Returns null after a toast when storage is not mounted, or when createNewFile throws.
     */
    public static String getImagePath(Context context) {
        String imagePath = null;
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            File file = new File(FILE_SAVEPATH);
            if (!file.exists()) {
                file.mkdirs();
            }
            // The yyyyMMddHHmmss pattern gives 14 digits with one-second resolution, so two calls
            // in the same second build the same name; the exists check then skips creation and
            // both callers share the file.
            String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            imagePath = FILE_SAVEPATH + "fd_camera_" + timeStamp + ".jpg";
            Log.d(TAG, "=====> Camera image path: " + imagePath);

            File imageFile = new File(imagePath);
            if (!imageFile.exists()) {
                try {
                    imageFile.createNewFile();
                } catch (Exception e) {
                    Log.d(TAG, "=====> create file error: ", e);
                    imagePath = null;
                }
            }

        } else {
            String msg = context.getString(R.string.save_portrait_failed);
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }
        return imagePath;
    }

    /**
     * Same scheme as getImagePath but with the audio_ prefix and .amr extension. It returns null
     * on failure, and its toast for unmounted storage uses the portrait-save message.
     */
    public static String getAudioPath(Context context) {
        String imagePath = null;
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            File file = new File(FILE_SAVEPATH);
            if (!file.exists()) {
                file.mkdirs();
            }
            String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            imagePath = FILE_SAVEPATH + "audio_" + timeStamp + ".amr";
            Log.d(TAG, "=====> Camera image path: " + imagePath);

            File imageFile = new File(imagePath);
            if (!imageFile.exists()) {
                try {
                    imageFile.createNewFile();
                } catch (Exception e) {
                    Log.d(TAG, "=====> create file error: ", e);
                    imagePath = null;
                }
            }

        } else {
            String msg = context.getString(R.string.save_portrait_failed);
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }
        return imagePath;
    }

    private static Uri getCaptureImageUri(Context context) {
        Uri fileUri = null;
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            File file = new File(FILE_SAVEPATH);
            if (!file.exists()) {
                file.mkdirs();
            }
            String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            String imagePath = FILE_SAVEPATH + "fd_camera_" + timeStamp + ".jpg";
            Log.d(TAG, "=====> Camera image path: " + imagePath);

            File imageFile = new File(imagePath);
            if (!imageFile.exists()) {
                try {
                    imageFile.createNewFile();
                } catch (Exception e) {
                    Log.d(TAG, "=====> create file error: ", e);
                    return fileUri;
                }
            }

            fileUri = Uri.fromFile(imageFile);

        } else {
            String msg = context.getString(R.string.save_portrait_failed);
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }
        return fileUri;
    }

    /**
     * Only builds the name: unlike the capture helpers, nothing is created on disk here.
     */
    public static String getCropImagePath(Context context, Uri uri) {
        String imagePath = null;
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            File file = new File(FILE_SAVEPATH);
            if (!file.exists()) {
                file.mkdirs();
            }
            String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            String thePath = ImageUtil.getAbsolutePathFromNoStandardUri(uri);
            if (isEmpty(thePath)) {
                thePath = ImageUtil.getAbsoluteImagePath(context, uri);
            }
            // The extension is the text after the last dot, so /x/a.png gives png and fd_crop_
            // plus 14 digits plus .png. A name with no dot returns the whole string, because
            // lastIndexOf gives -1 and substring(0) follows.
            String ext = ImageUtil.getFileFormat(thePath);
            if (isEmpty(ext)) {
                ext = "jpg";
            }
            imagePath = FILE_SAVEPATH + "fd_crop_" + timeStamp + "." + ext;
            Log.d(TAG, "=====> Crop image path: " + imagePath);

        } else {
            String msg = context.getString(R.string.save_portrait_failed);
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }
        return imagePath;
    }

    private static String getAbsolutePathFromNoStandardUri(Uri uri) {
        String filePath = null;

        String uriString = uri.toString();
        // Decoding first turns escapes such as %20 back into literal characters before the prefix
        // test and the path copy.
        uriString = Uri.decode(uriString);

        String pre1 = "file://sdcard" + File.separator;
        String pre2 = "file://mnt/sdcard" + File.separator;

        if (uriString.startsWith(pre1)) {
            filePath = Environment.getExternalStorageDirectory().getPath() + File.separator
                    + uriString.substring(pre1.length());
        } else if (uriString.startsWith(pre2)) {
            filePath = Environment.getExternalStorageDirectory().getPath() + File.separator
                    + uriString.substring(pre2.length());
        }
        Log.d(TAG, "=====> getAbsolutePathFromNoStandardUri: uri=" + uri + ", path=" + filePath);
        return filePath;
    }

    /**
     * 通过uri获取文件的绝对路径
     */
    public static String getAbsoluteImagePath(Context context, Uri uri) {
        // Returns "" rather than null when the query gives no cursor or no rows, and
        // getCropImagePath treats both as empty. getColumnIndexOrThrow throws
        // IllegalArgumentException when the provider has no DATA column.
        String imagePath = "";
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
        if (cursor != null) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                imagePath = cursor.getString(column_index);
            }
        }
        Log.d(TAG, "=====> getAbsoluteImagePath: uri=" + uri + ", path=" + imagePath);
        return imagePath;
    }

    /**
     * Blank names yield "" so getCropImagePath can fall back to jpg.
     */
    private static String getFileFormat(String fileName) {
        if (isEmpty(fileName))
            return "";

        int point = fileName.lastIndexOf('.');
        return fileName.substring(point + 1);
    }

    /**
     * Null, "" and strings made only of spaces, tabs, CR or LF count as empty. Any other
     * character, including other whitespace, counts as content.
     */
    private static boolean isEmpty(String input) {
        if (input == null || "".equals(input))
            return true;

        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c != ' ' && c != '\t' && c != '\r' && c != '\n') {
                return false;
            }
        }
        return true;
    }

    // 上传文件到服务器
    public static void uploadImage(final Context context, String imagePath, final UploadImageListener listener) {
        // Reads the whole file into one byte array sized by the int-cast file length, then posts
        // the body img=<encoded> with the local path as picturename. Failures show a toast and
        // never call the listener.
        Log.d(TAG, "=====> uploadImage: imagePath=" + imagePath);
        try {
            File f = new File(imagePath);
            FileInputStream is = new FileInputStream(new File(imagePath));
            byte[] b = new byte[(int) f.length()];
            is.read(b);
            is.close();
            String enStr = Base64.encodeToString(b, Base64.NO_WRAP);
            // Each "+" becomes the literal text "|JH|", so the posted value differs from standard
            // Base64 wherever a plus occurred. NO_WRAP keeps it on one line.
            enStr = enStr.replace("+", "|JH|");

            Log.d(TAG, "=====> Base64 enStr: " + enStr);
            String method = "set.picture.add";
            Map<String, Object> paramsMap = new HashMap<String, Object>();
            paramsMap.put("picturename", imagePath);
            String data = "img" + "=" + enStr;
            HttpManager.getInstance(context).post(method, paramsMap, data, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    String json = HttpParamTools.getJson(response);
                    Log.d(TAG, "=====> Resp json: " + json);
                    Resp resp = Resp.fromJson(json);
                    // Missing or empty data is shown as a failed upload. An object carries the
                    // URL in "spath". Any other element is treated as a message text.
                    if (resp == null || resp.data == null || resp.data.size() == 0) {
                        String msg = context.getResources().getString(R.string.upload_image_failed);
                        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    JsonElement je = resp.data.get(0);
                    if (je.isJsonObject()) {

                        JsonObject jo = je.getAsJsonObject();
                        // JsonObject.get returns null when spath is absent, and the getAsString
                        // call then throws inside this callback, outside the outer try.
                        String imageUrl = jo.get("spath").getAsString();

                        Log.d(TAG, "=====> onImageUploaded: imageUrl=" + imageUrl);
                        listener.onImageUploaded(imageUrl);
                    } else {
                        // The server's text is shown to the user as the toast message.
                        String msg = je.getAsString();
                        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d(TAG, "=====> UploadImage Response Error: " + error.getMessage());
                    String msg = context.getResources().getString(R.string.upload_image_failed);
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "=====> UploadImage error: ", e);
            String msg = context.getResources().getString(R.string.upload_image_failed);
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shrinks the image before sending: it decodes to about CROP_SIZE, re-encodes as JPEG quality
     * 50 into a temporary file in DCIM, then posts that file like uploadImage. It shows no toast
     * and reports every failure as onImageUploaded(null).
     */
    public static void upload(final Context context, final String imagePath, final UploadImageListener listener) {
        Log.d(TAG, "=====> uploadImage: imagePath=" + imagePath);
        String small = "";
        try {

            ImageSize targetSize = new ImageSize(CROP_SIZE, CROP_SIZE);
            Bitmap bitmap = ImageLoader.getInstance().loadImageSync("file://" + imagePath, targetSize);
            // The name is the same on every call, so the file holds only the most recently
            // compressed image.
            File filed = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                    "photo_temp.png");
            try {
                FileOutputStream out = new FileOutputStream(filed);
                // If loadImageSync gives null, compress throws NullPointerException and the file
                // is deleted. The read below then fails to open it, and the outer catch reports
                // null.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
                out.flush();
                out.close();

            } catch (Exception e) {
                e.printStackTrace();
                filed.delete();
            }
            small = filed.getAbsolutePath();
            Log.d("CH", "==>" + filed.length());

            FileInputStream is = new FileInputStream(new File(small));
            byte[] b = new byte[(int) filed.length()];
            is.read(b);
            is.close();

            String enStr = Base64.encodeToString(b, Base64.NO_WRAP);
            enStr = enStr.replace("+", "|JH|");

            Log.d(TAG, "=====> Base64 enStr: " + enStr);
            String method = "set.picture.add";
            Map<String, Object> paramsMap = new HashMap<String, Object>();
            // Here picturename is the temporary file's path, not the source image path.
            paramsMap.put("picturename", small);
            String data = "img" + "=" + enStr;
            HttpManager.getInstance(context).post(method, paramsMap, data, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    String json = HttpParamTools.getJson(response);
                    Log.d(TAG, "=====> Resp json: " + json);

                    Resp resp = Resp.fromJson(json);
                    if (resp != null && resp.data != null && resp.data.size() > 0) {
                        JsonElement je = resp.data.get(0);
                        if (je.isJsonObject()) {
                            JsonObject jo = je.getAsJsonObject();
                            String imageUrl = jo.get("spath").getAsString();
                            Log.d(TAG, "=====> onImageUploaded: imageUrl=" + imageUrl);
                            listener.onImageUploaded(imageUrl);
                        } else {
                            // Non-object data is read and discarded; the caller just gets null.
                            je.getAsString();

                            listener.onImageUploaded(null);
                        }
                    } else {
                        listener.onImageUploaded(null);
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d(TAG, "=====> UploadImage Response Error: " + error.getMessage());
                    // The failure string is looked up but not displayed; only the null callback
                    // signals the error.
                    context.getResources().getString(R.string.upload_image_failed);

                    listener.onImageUploaded(null);
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "=====> UploadImage error: ", e);
            context.getResources().getString(R.string.upload_image_failed);

            listener.onImageUploaded(null);
        }
    }

    /**
     * Posts the audio file as multipart on a new thread and returns at once. A returned URL is
     * saved with the local path through AudioHelper, then the listener is called from that worker
     * thread.
     */
    public static void uploadAudio(final Context context, final String path, final UploadImageListener listener) {
        Log.d("Moon", "----------------------- upload audio ------------------");

        Thread t = new Thread() {
            @Override
            public void run() {
                String url = null;
                String imageUrl = null;
                try {
                    HashMap<String, Object> paramsMap = new HashMap<String, Object>();

                    paramsMap.put("ext", path);
                    String params = new Gson().toJson(paramsMap);
                    // If building the URL throws, url stays null and new HttpPost(null) throws
                    // outside any try, so the thread ends without calling the listener.
                    url = HttpParamTools.getUrl("set.audio.add", params);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                HttpClient httpclient = new DefaultHttpClient();

                // Both connect and socket timeouts are 60000 ms, so a stalled upload can hold the
                // thread for up to a minute per phase.
                httpclient.getParams().setParameter("http.connection.timeout", 60000);
                httpclient.getParams().setParameter("http.socket.timeout", 60000);

                HttpPost httppost = new HttpPost(url);
                httppost.addHeader("User-Agent", "Android 2.3.3");

                HttpResponse response = null;
                MultipartEntity reqEntity = new MultipartEntity();

                // The form field is always named test.amr, whatever the file is called.
                reqEntity.addPart("test.amr", new FileBody(new File(path)));

                try {

                    httppost.setEntity(reqEntity);
                    // 执行 Post 数据
                    response = httpclient.execute(httppost);

                } catch (Exception e) {

                    e.printStackTrace();
                }

                // A null response from a failed execute, an empty or missing data list, or a
                // missing spath all end in this catch, so the listener receives null.
                try {

                    String json = EntityUtils.toString(response.getEntity());
                    json = HttpParamTools.getJson(json);
                    Resp resp = Resp.fromJson(json);
                    JsonElement je = resp.data.get(0);
                    if (je.isJsonObject()) {
                        JsonObject jo = je.getAsJsonObject();
                        imageUrl = jo.get("spath").getAsString();

                        // Only a non-empty URL is stored, and a fresh helper is opened and closed
                        // for each upload.
                        if (!TextUtils.isEmpty(imageUrl)) {
                            AudioHelper aHelper = AudioHelper.newInstance(context);
                            aHelper.insert(imageUrl, path);
                            aHelper.close();

                        }

                    }
                } catch (Exception e) {
                    imageUrl = null;
                    e.printStackTrace();
                }
                // Called on the worker thread, so a listener that touches views has to move to the
                // main thread itself.
                listener.onImageUploaded(imageUrl);
            }
        };

        t.start();

    }

}
