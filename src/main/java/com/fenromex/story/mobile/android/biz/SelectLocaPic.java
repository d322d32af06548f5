package com.fenromex.story.mobile.android.biz;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.fenromex.story.mobile.android.constant.MyConstant;
import com.fenromex.story.mobile.android.util.LogUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picture and audio picking for the publish/create screens.
 * Picture: obtainPic starts the system picker (request 0); the caller passes its result to
 * setObtainPicResult, which copies the picture into the app folder and starts the system crop
 * (request 0x1234); that result goes to getImageToView, which stores the cropped picture. getPath
 * is the copied picture (used where the crop returns nothing, e.g. MIUI).
 * Audio: obtainFile starts the audio picker (request 1); setObtainAudioResult gives its local path.
 */
public class SelectLocaPic {

    public static final int REQUEST_PICK_PIC = 0;
    public static final int REQUEST_PICK_AUDIO = 1;
    public static final int REQUEST_CROP_PIC = 0x1234;

    private Activity activity;
    private String path;

    public void obtainPic(Activity activity) {
        this.activity = activity;
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(intent, REQUEST_PICK_PIC);
    }

    public void obtainFile(Context context) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("audio/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        activity = (Activity) context;
        activity.startActivityForResult(intent, REQUEST_PICK_AUDIO);
    }

    /** Local path of the picked picture ("" when it can't be read); starts the crop of it. */
    public String setObtainPicResult(Intent data) {
        if (data == null || data.getData() == null || activity == null) {
            return "";
        }
        Uri uri = data.getData();
        path = copyToLocal(activity, uri, "pic_" + System.currentTimeMillis() + ".jpg");
        Intent crop = new Intent("com.android.camera.action.CROP");
        crop.setDataAndType(uri, "image/*");
        crop.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        crop.putExtra("crop", "true");
        crop.putExtra("aspectX", 1);
        crop.putExtra("aspectY", 1);
        crop.putExtra("outputX", 300);
        crop.putExtra("outputY", 300);
        crop.putExtra("return-data", true);
        try {
            activity.startActivityForResult(crop, REQUEST_CROP_PIC);
        } catch (Exception e) {
            LogUtil.e("SelectLocaPic_crop:" + e);
        }
        return path;
    }

    /** Stores the cropped picture and gives its path; the uncropped copy when the crop gave none. */
    public String getImageToView(Intent data) {
        if (data == null) {
            return path;
        }
        String cropPath = dir() + "crop_" + System.currentTimeMillis() + ".jpg";
        Object bitmap = data.getExtras() == null ? null : data.getExtras().get("data");
        if (bitmap instanceof Bitmap) {
            try {
                OutputStream out = new FileOutputStream(cropPath);
                ((Bitmap) bitmap).compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
                return cropPath;
            } catch (IOException e) {
                LogUtil.e("SelectLocaPic_getImageToView:" + e);
            }
        } else if (data.getData() != null && activity != null) {
            String copied = copyToLocal(activity, data.getData(), new File(cropPath).getName());
            if (!"".equals(copied)) {
                return copied;
            }
        }
        return path;
    }

    public String getPath() {
        return path;
    }

    /** Local path of the picked audio file, "" when it can't be read. */
    public String setObtainAudioResult(Intent data) {
        if (data == null || data.getData() == null || activity == null) {
            return "";
        }
        Uri uri = data.getData();
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String name = "audio_" + System.currentTimeMillis();
        Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (cursor.moveToFirst() && index >= 0 && cursor.getString(index) != null) {
                name = new File(cursor.getString(index)).getName();
            }
            cursor.close();
        }
        return copyToLocal(activity, uri, name);
    }

    /** The picked picture as a content:// uri of the media store (a file:// uri is looked up there). */
    public Uri geturi(Intent data, Activity activity) {
        Uri uri = data.getData();
        if (uri == null || !"file".equals(uri.getScheme())) {
            return uri;
        }
        Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + " = ?",
                new String[]{uri.getPath()}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        }
        return uri;
    }

    private static String dir() {
        File dir = new File(MyConstant.SDSTORAGE + "picture/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath() + "/";
    }

    /** Copies the content behind uri into the app folder; its path, or "" on failure. */
    private static String copyToLocal(Context context, Uri uri, String name) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        File file = new File(dir() + name);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return "";
            }
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            out.close();
            in.close();
            return file.getAbsolutePath();
        } catch (IOException e) {
            LogUtil.e("SelectLocaPic_copy:" + e);
            return "";
        } finally {
            closeQuietly(out);
            closeQuietly(in);
        }
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
