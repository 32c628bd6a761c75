package com.quavafen.global;

import com.quavafen.base.net.BaseNetController;

import java.io.File;

public class GlobalConsts {

    public static class PathConsts {
        /** Folder for avatar images (camera and crop output), under the app's files dir. */
        public static final String IMAGE_CACHE_PATH = createImageCachePath();

        private static String createImageCachePath() {
            File dir = new File(BaseNetController.getAppContext().getFilesDir(), "avatar");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            return dir.getAbsolutePath();
        }
    }
}
