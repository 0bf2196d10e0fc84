// Stand-in for the video editing SDK's file helper.
package com.lansosdk.videoeditor;

import java.io.File;

public class LanSongFileUtil {
    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }
}
