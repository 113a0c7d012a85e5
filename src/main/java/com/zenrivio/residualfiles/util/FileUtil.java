/*
 * Static helpers for a residual-file cleaner: measuring and deleting files and directories, and
 * caching app icons as PNG files. Size and delete first try a shell command (`du -s`, `rm -rf`)
 * and fall back to a plain Java walk of the tree when the command cannot run. The icon path loads
 * a package icon, draws it into a bitmap, scales it, and writes it under the app's data directory.
 * Nothing is shared between calls, and the methods can be called in any order.
 */
package com.zenrivio.residualfiles.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

public class FileUtil {
    // get file size from file
    public static long getFileSize(File file) {
        // A missing file counts as zero bytes. Directories go through the shell measurement, and
        // regular files are measured with a stream.
        if (file == null || !file.exists())
            return 0;

        if (file.isDirectory())
            return getDirSizeByDu(file);
        return getStreamSize(file);
    }

    public static long getStreamSize(File file) {
        long size = 0;
        if (file.exists()) {
            try (FileInputStream fis = new FileInputStream(file)) {
                // The size is whatever available() reports on a freshly opened stream, so the
                // result is limited to the int range. Any open failure is logged and leaves the
                // size at 0.
                size = fis.available();
            } catch (Exception e) {
                Log.e("FileUtil", e.getMessage());
            }
        }
        return size;
    }

    public static long getDirSizeByDu(File file) {
        long dirSize = 0;
        BufferedReader reader = null;
        try {
            // 执行du -s命令
            Process process = Runtime.getRuntime().exec(
                    new String[]{"du", "-s", file.getAbsolutePath()});
            InputStream inStream = process.getInputStream();
            InputStreamReader inStreamReader = new InputStreamReader(inStream);
            reader = new BufferedReader(inStreamReader);
            StringBuilder str = new StringBuilder();
            if (reader != null) {
                while (true) {
                    String line = reader.readLine();
                    if (line == null)
                        break;
                    str.append(line);
                }
                // 取输出的第一个字段，乘以1024换算为字节数
                String[] result = str.toString().split("/");
                dirSize = Long.valueOf(result[0].trim()) * 1024;
            }
        } catch (Exception e) {
            Log.e("FileUtil", e.toString());
            // Any failure falls back to the Java walk, including a missing du binary or output
            // that is not a number. The walk is capped at 80 levels.
            dirSize = getDirSizeLimited(file, 80);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e("FileUtil", e.toString());
                }
            }
        }
        return dirSize;
    }

    /**
     * Adds up file lengths, stepping one level down per call. When the level reaches 0,
     * directories count as 0 but files at that depth are still counted. With level 1 on a
     * directory, its direct child files are summed and its subdirectories add nothing.
     */
    private static long getDirSizeLimited(File file, int level) {
        long size = 0;
        if (isMissing(file)) {
            return size;
        }
        if (file.isDirectory() && level > 0) {
            String[] children = file.list();
            // list() returns null when the directory cannot be read, and then it adds 0.
            if (children != null && children.length != 0) {
                for (int i = 0; i < children.length; i++) {
                    size += getDirSizeLimited(new File(file, children[i]), level - 1);
                }
            }
        } else if (file.isFile()) {
            size = file.length();
        }
        return size;
    }

    private static boolean isMissing(File file) {
        return null == file || !file.exists();
    }

    // delete file
    public static boolean deleteFile(File file) {
        // A path that is neither a file nor a directory, such as a missing one, returns false
        // without doing anything.
        if (file.isFile()) {
            return file.delete(); // 删除文件
        } else if (file.isDirectory()) {
            return deleteRecursiveShell(file);
        }
        return false;
    }

    public static boolean deleteRecursiveShell(File file) {
        boolean flag = true;
        try {
            // 执行rm -rf命令
            Process process = Runtime.getRuntime().exec(
                    new String[]{"rm", "-rf", file.getAbsolutePath()});
            // waitFor blocks until rm finishes. Any non-zero exit code is reported as a failure.
            if (process.waitFor() != 0) {
                flag = false;
            }
        } catch (Exception e) {
            Log.e("FileUtil", e.toString());
            // The Java deletion is used only if the process could not be started or waited on, not
            // when rm merely fails.
            flag = deleteRecursive(file);
        }
        return flag;
    }

    public static boolean deleteRecursive(File file) {
        File[] child = file.listFiles();
        boolean success;
        if (child != null && child.length != 0) {
            // Children are removed first because File.delete refuses a non-empty directory. Their
            // individual results are ignored, so only the top-level delete decides the return
            // value.
            for (File subdir : child) {
                deleteRecursive(subdir);
            }
            success = file.delete();
        } else {
            success = file.delete();
        }
        return success;
    }

    public static String getExternalStoragePath() {
        // SD卡是否存在
        File sdDir = null;
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();
        }

        // Returns an empty string, not null, when storage is not mounted.
        return (sdDir != null ? sdDir.getPath() : "");
    }

    public static String randomString(int length) {
        String chars = "ABCDEF012GHIJKL345MNOPQR678STUVWXYZ9";
        char[] abc = chars.toCharArray();
        StringBuilder sb = new StringBuilder();
        Random r = new Random();
        // Each character is drawn uniformly from the 36-entry alphabet. A length of zero or less
        // yields an empty string.
        for (int i = 0; i < length; i++) {
            sb.append(abc[r.nextInt(abc.length)]);
        }
        return sb.toString();
    }

    public static Drawable getScaledAppIcon(Context context, String packageName, int width, int height) {
        Drawable d = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                try {
                    packageManager = context.getPackageManager();
                    d = packageManager.getApplicationIcon(packageName);
                } catch (Exception | OutOfMemoryError e) {
                    d = packageManager.getDefaultActivityIcon();
                }
            }
        } catch (Exception e) {
        }

        Bitmap bitmap = drawableToBitmap(d);
        // Scales to exactly width by height with filtering, whatever the source aspect ratio.
        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap = null;
        // Drawables with no intrinsic size, such as plain colour fills, are drawn into a 1x1
        // bitmap.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // 单个像素
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable
                    .getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        // The bounds are set to the canvas size so the drawable fills the whole bitmap.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    private static File getIconCacheDir(Context context) {
        // The parent of the cache directory is the app's data directory, so icons go into an
        // "appicons" folder beside the cache. mkdir creates only that last folder.
        File iconCacheFile = new File(context.getCacheDir().getParent(), "/appicons");
        if (!iconCacheFile.exists()) {
            try {
                iconCacheFile.mkdir();
            } catch (Exception e) {
                Log.e("FileUtil", "exception:" + e.toString());
            }
        }
        return iconCacheFile;
    }

    public static String saveAppIcon(Context context, String packageName) {
        // The icon is fixed at 50x50 pixels and stored as "<packageName>.png", so saving the same
        // package again overwrites the earlier file.
        Drawable d = getScaledAppIcon(context, packageName, 50, 50);
        File pngFile = new File(getIconCacheDir(context).getAbsolutePath(), packageName + ".png");
        if (!pngFile.exists()) {
            try {
                pngFile.createNewFile();
            } catch (IOException e) {
                Log.e("FileUtil", "exception:" + e.toString());
            }
        }
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(pngFile);
            ((BitmapDrawable) d).getBitmap().compress(Bitmap.CompressFormat.PNG, 70, fOut);
        } catch (FileNotFoundException e) {
            Log.e("FileUtil", "exception:" + e.toString());
        } finally {
            if (fOut != null) {
                try {
                    fOut.flush();
                    fOut.close();
                } catch (IOException e) {
                    Log.e("FileUtil", "Exception ", e);
                }
            }
        }

        // The path is returned even when writing failed, so callers cannot tell from it whether
        // the file holds an image.
        return pngFile.getAbsolutePath();
    }

    public static String readPreloadAsset(Context context) {
        InputStream inputStream = null;
        String readText = "";
        try {
            inputStream = context.getResources().getAssets().open("preload.json");
            // The buffer is sized from available() and filled by a single read, and the bytes are
            // decoded as UTF-8.
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            readText = new String(buffer, "UTF-8");
        } catch (Exception e) {
            // A missing asset or any read error gives an empty string rather than an exception.
            readText = "";
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return readText;
    }
}
