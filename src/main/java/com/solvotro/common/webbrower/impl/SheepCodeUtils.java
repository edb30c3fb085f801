/*
 * Records ear-tag codes. Each code is appended as one "time code" line to sheep_code.log in the
 * app's files directory and then posted as a BleReadEvent, and getLocalLog returns the file's
 * whole text. Both methods lock the class, so a read never overlaps a write made here.
 */
package com.solvotro.common.webbrower.impl;

import com.solvotro.base.util.AppContextHolder;
import com.solvotro.common.model.event.BleReadEvent;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 耳标码：写入本地日志并通知页面
 */
public class SheepCodeUtils {

    private static File logFile() {
        return new File(AppContextHolder.getContext().getFilesDir(), "sheep_code.log");
    }

    public static synchronized void onEarMark(String earMark) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
        // Append mode keeps earlier lines, and a write failure is ignored so the event is still
        // posted.
        try (FileWriter writer = new FileWriter(logFile(), true)) {
            writer.write(time + " " + earMark + "\n");
        } catch (IOException ignored) {
        }
        EventBus.getDefault().post(new BleReadEvent(earMark));
    }

    public static synchronized String getLocalLog() {
        File file = logFile();
        if (!file.exists()) {
            // No file yet, or a read error, gives an empty string.
            return "";
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }
}
