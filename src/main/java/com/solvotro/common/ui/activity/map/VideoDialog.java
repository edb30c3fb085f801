/*
 * Dialog whose whole content is a VideoView built in code. Setting a path starts playback at once,
 * and dismissing the dialog stops it.
 */
package com.solvotro.common.ui.activity.map;

import android.app.Dialog;
import android.content.Context;
import android.widget.VideoView;

/**
 * 播放测量方式的教学视频
 */
public class VideoDialog extends Dialog {

    private final VideoView videoView;

    public VideoDialog(Context context) {
        super(context);
        videoView = new VideoView(context);
        setContentView(videoView);
        setOnDismissListener(dialog -> videoView.stopPlayback());
    }

    public void setVideoPath(String path) {
        videoView.setVideoPath(path);
        videoView.start();
    }
}
