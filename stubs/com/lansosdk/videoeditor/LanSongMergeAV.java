// Stand-in for the video editing SDK's audio/video merge: no muxing here, the result is a copy of the video.
package com.lansosdk.videoeditor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class LanSongMergeAV {

    /** Returns the path of a copy of the video next to it, or null when it cannot be copied. */
    public String mergeAudioVideo(String audioPath, String videoPath) {
        File dist = new File(new File(videoPath).getParent(), "merge_" + System.currentTimeMillis() + ".mp4");
        try {
            Files.copy(new File(videoPath).toPath(), dist.toPath());
        } catch (IOException e) {
            return null;
        }
        return dist.getPath();
    }
}
