package com.mivaria.operate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers; failures are logged and reported as false or null instead of thrown.
 */
public class FileUtils {

    public static String joinPath(String parent, String child) {
        return parent + File.separator + child;
    }

    /**
     * True when the file exists afterwards; missing parent directories are made first.
     */
    public static boolean createFile(File file) {
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            return file.exists() || file.createNewFile();
        } catch (IOException e) {
            Logger.logErrorFormat("create file %s failed: %s", file, e);
            return false;
        }
    }

    public static boolean createFile(String path) {
        return createFile(new File(path));
    }

    public static boolean isReadable(File file) {
        return file.isFile() && file.canRead();
    }

    public static boolean isReadable(String path) {
        return isReadable(new File(path));
    }

    /**
     * Makes dir joined with the given names, e.g. makeDirs(root, "a", "b") makes root/a/b. True
     * when that directory exists afterwards.
     */
    public static boolean makeDirs(File dir, String... names) {
        for (String name : names) {
            dir = new File(dir, name);
        }
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean makeDirs(String dir, String... names) {
        return makeDirs(new File(dir), names);
    }

    /**
     * Lets other apps, such as the package installer, read the file or enter the directory.
     */
    public static boolean makeWorldAccessible(String path) {
        File file = new File(path);
        return file.setReadable(true, false) && file.setExecutable(true, false);
    }

    public static boolean deleteFile(String path) {
        File file = new File(path);
        return !file.exists() || file.delete();
    }

    /**
     * The whole file as UTF-8 text, or null when it can't be read.
     */
    public static String readFile(String path) {
        File file = new File(path);
        if (!isReadable(file)) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            Logger.logErrorFormat("read file %s failed: %s", path, e);
            return null;
        } finally {
            MiscUtils.closeQuietly(in);
        }
    }

    /**
     * Replaces the file's content with text as UTF-8.
     */
    public static boolean writeFile(String path, String text) {
        if (!createFile(path)) {
            return false;
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(path);
            out.write(text.getBytes("UTF-8"));
            return true;
        } catch (IOException e) {
            Logger.logErrorFormat("write file %s failed: %s", path, e);
            return false;
        } finally {
            MiscUtils.closeQuietly(out);
        }
    }
}
