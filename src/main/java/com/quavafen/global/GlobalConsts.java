/*
 * Holds app-wide path constants; the avatar folder path is worked out, and the folder made, when
 * PathConsts is first loaded.
 */
package com.quavafen.global;

import com.quavafen.base.net.BaseNetController;

import java.io.File;

public class GlobalConsts {

    public static class PathConsts {
        /**
         * Folder for avatar images (camera and crop output): the other apps must write there, so it
         * is in the app's external files dir (the internal one when there is none).
         */
        public static final String IMAGE_CACHE_PATH = createImageCachePath();

        /**
         * Runs during class initialization, so BaseNetController.init must already have set the
         * context. The path is returned whether or not mkdirs succeeds.
         */
        private static String createImageCachePath() {
            File base = BaseNetController.getAppContext().getExternalFilesDir(null);
            File dir = new File(base != null ? base : BaseNetController.getAppContext().getFilesDir(), "avatar");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            return dir.getAbsolutePath();
        }
    }
}
