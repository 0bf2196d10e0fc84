// Stand-in for the video editing SDK's audio/video merge: no muxing here, the result is a copy of the video.
package com.lansosdk.videoeditor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LanSongMergeAV {

    /** Returns the path of a copy of the video next to it, or null when it cannot be copied. */
    public String mergeAudioVideo(String audioPath, String videoPath) {
        File dist = new File(new File(videoPath).getParent(), "merge_" + System.currentTimeMillis() + ".mp4");
        try {
            InputStream in = new FileInputStream(videoPath);
            OutputStream out = new FileOutputStream(dist);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
        } catch (IOException e) {
            return null;
        }
        return dist.getPath();
    }
}
