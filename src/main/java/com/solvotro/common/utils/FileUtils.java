/*
 * Manages the app's area data directory. init creates it, isAreaFileLoaded reports whether
 * anything sits in it, and the two copy helpers fill directories either by unpacking a bundled zip
 * asset or by copying loose files across. Both helpers overwrite existing files and only log
 * errors: an extraction error stops the remaining entries, while a sync error skips just that
 * file.
 */
package com.solvotro.common.utils;

import com.solvotro.base.util.AppContextHolder;
import com.solvotro.common.constant.AppConstants;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {

    /**
     * 建立应用的数据目录
     */
    public static void init() {
        new File(AppConstants.AREA_DATA_PATH).mkdirs();
    }

    public static boolean isAreaFileLoaded() {
        String[] files = new File(AppConstants.AREA_DATA_PATH).list();
        // A missing directory makes list() return null, which counts as not loaded; any single
        // entry, file or folder, counts as loaded.
        return files != null && files.length > 0;
    }

    /**
     * 把 assets 里的 zip 解压到目录
     */
    public static void extractAsset(String assetName, String targetDir) {
        try (ZipInputStream zip = new ZipInputStream(AppContextHolder.getContext().getAssets().open(assetName))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File out = new File(targetDir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    // Parents are created here because an archive may list a file without a
                    // separate entry for its folder.
                    out.getParentFile().mkdirs();
                    // Copies only the current entry, because the zip stream reports end of data at
                    // each entry boundary.
                    Files.copy(zip, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            LogUtils.log("解压失败：" + assetName + " " + e);
        }
    }

    /**
     * 把目录里的文件同步到数据目录
     */
    public static void syncFile(String dataDir, String fromDir) {
        File[] files = new File(fromDir).listFiles();
        if (files == null) {
            return;
        }
        new File(dataDir).mkdirs();
        for (File file : files) {
            // Subdirectories are skipped, so only top-level files are synced.
            if (file.isFile()) {
                try {
                    Files.copy(file.toPath(), new File(dataDir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    LogUtils.log("同步失败：" + file + " " + e);
                }
            }
        }
    }
}
