/*
 * Builds the intents that pick an image from the gallery, take a photo into a given file and crop
 * an image into a given file. One helper starts them for a result after checking that some
 * activity can take the intent. The caller supplies the request code and gets the result in its
 * onActivityResult. For file targets the parent folder is made first, and createImageFileName
 * gives each such file a distinct name.
 */
package com.quavafen.imagechoose;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.common.log.LogUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Starts the album, camera and crop screens. Each start returns false when no activity takes the
 * intent or starting it fails.
 */
public class ImageChooseUtils {
    /**
     * Shared by all threads; incrementAndGet gives each file name a distinct suffix within the
     * process.
     */
    private static final AtomicInteger counter = new AtomicInteger();

    public static boolean chooseFromAlbum(Activity activity, int request) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        // Asks for an image from the external media store; the result data carries the chosen
        // image's uri.
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        return start(activity, intent, request);
    }

    /**
     * The camera writes the photo to path.
     */
    public static boolean takePhoto(Activity activity, int request, String path) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT set, the camera writes the full-size photo to this file instead of
        // putting a thumbnail in the result.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(prepareFile(path)));
        return start(activity, intent, request);
    }

    /**
     * The crop screen writes a width x height JPEG to outputPath.
     */
    public static boolean cropImage(Activity activity, int request, Uri source, int width, int height,
                                    String outputPath) {
        // This crop action is not a public platform action, so on devices without a crop screen
        // start returns false.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(source, "image/*");
        intent.putExtra("crop", "true");
        // A 1:1 aspect ratio locks the crop frame to a square; outputX and outputY then set its
        // size in pixels.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.putExtra("scale", true);
        // With return-data false, the image is written to EXTRA_OUTPUT instead of being sent back
        // in the result intent.
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(prepareFile(outputPath)));
        // Passes the format's name, "JPEG", as a string.
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        return start(activity, intent, request);
    }

    /**
     * A new name like "IMG_20240101_120000123_1.jpg"; the counter keeps two names made in the same millisecond apart.
     */
    public static String createImageFileName() {
        // Locale.US keeps the digits ASCII whatever the device locale is.
        String time = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date());
        // Example: the third call in a process ends in "_3.jpg"; the counter is never reset.
        return "IMG_" + time + "_" + counter.incrementAndGet() + ".jpg";
    }

    private static File prepareFile(String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        // Only the parent folder is made; the file itself is left for the other app to create.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return file;
    }

    private static boolean start(Activity activity, Intent intent, int request) {
        // When no activity matches, this returns false instead of letting
        // ActivityNotFoundException be thrown.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return false;
        }
        try {
            activity.startActivityForResult(intent, request);
            return true;
        } catch (RuntimeException e) {
            LogUtils.printException(e);
            return false;
        }
    }
}
