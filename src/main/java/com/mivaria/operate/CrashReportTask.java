package com.mivaria.operate;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.TextUtils;

import com.mivaria.operate.support.network.RequestBuilder;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Uploads the crash files CrashHandler wrote in an earlier run (params: crash dir, fallback url) and
 * deletes each one the server accepted. The url is the config's system.error_url; the config loads
 * after install, so the task waits for it a while before falling back to the given url.
 */
public class CrashReportTask extends AsyncTask<String, Void, Void> {
    public static final int CONFIG_WAIT_SECONDS = 30;

    @Override
    protected Void doInBackground(String... params) {
        File[] files = new File(params[0]).listFiles();
        if (files == null || files.length == 0) {
            return null;
        }
        String url = getReportUrl(params[1]);
        for (File file : files) {
            if (!file.getName().endsWith(CrashHandler.CRASH_SUFFIX)) continue;
            Map<String, String> fields = parseFields(FileUtils.readFile(file.getAbsolutePath()));
            ApiResponse response = RequestBuilder.post().setUrl(url).addBodyParams(fields).execute();
            if (response.isSuccess()) {
                file.delete();
            }
        }
        return null;
    }

    public final String getReportUrl(String fallbackUrl) {
        for (int i = 0; i < CONFIG_WAIT_SECONDS && AppComponents.getInstance().getConfig() == null; i++) {
            SystemClock.sleep(1000);
        }
        OperateConfig config = AppComponents.getInstance().getConfig();
        if (config != null && config.system != null && !TextUtils.isEmpty(config.system.errorUrl)) {
            return config.system.errorUrl;
        }
        return fallbackUrl;
    }

    /**
     * The file holds one key=value per line; lines of a multi-line value (the stack trace) that do
     * not start with a key are joined back to it.
     */
    public static Map<String, String> parseFields(String text) {
        Map<String, String> fields = new HashMap<>();
        if (TextUtils.isEmpty(text)) {
            return fields;
        }
        String key = null;
        for (String line : text.split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0 && line.substring(0, eq).matches("[a-z_]+")) {
                key = line.substring(0, eq);
                fields.put(key, line.substring(eq + 1));
            } else if (key != null) {
                fields.put(key, fields.get(key) + "\n" + line);
            }
        }
        return fields;
    }
}
