/*
 * Uploads one local image to the configured IM upload endpoint as a multipart/form-data POST, off
 * the main thread. upload hands an UploadTask to the SDK executor. The task builds a JSON result
 * string, either the server's body or an error object made locally, and posts it to the main
 * looper. There the callback learns success from the code field. Files outside the SDK's im folder
 * are refused, and a file is deleted once the server reports code 0.
 */
package com.mivaria.operate.im;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mivaria.operate.AppComponents;
import com.mivaria.operate.Logger;
import com.mivaria.operate.MiscUtils;
import com.mivaria.operate.OperateSdk;
import com.mivaria.operate.ResUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class ImageUploader {

  /**
   * Buffer size for reading the file body: up to 1 MiB per read.
   */
  public static final int CHUNK_SIZE = 1024 * 1024;
  public static final String EMPTY = "";
  public static final String TWO_HYPHENS ="--";

  public void upload(String path, UploadCallback callback) {
    Logger.logDebugFormat("******* prepare upload file: %s", path);
    OperateSdk.getExecutor().execute(new UploadTask(path, callback));
  }

  public static class UploadTask implements Runnable {

    public final String filePath;
    public final UploadCallback callback;

    public UploadTask(String filePath, UploadCallback callback) {
      this.filePath = filePath;
      this.callback = callback;
    }

    @Override
    public void run() {
      final String result = doUpload(filePath);
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          // Stays false if the result is not JSON; a body without a code field counts as success
          // because optInt falls back to 0.
          boolean success = false;
          try {
            int code = new JSONObject(result).optInt("code");
            success = code == 0;
          } catch (Exception e) {
            e.printStackTrace();
          }
          callback.onUploadResult(success, result);
        }
      });
    }

    // posts the file as multipart/form-data and returns the JSON response or an error JSON
    public final String doUpload(String filePath) {
      File file = new File(filePath);
      String filename = file.getName();

      HttpURLConnection conn = null;
      DataOutputStream outStream = null;
      InputStream inputStream = null;
      FileInputStream fileInputStream = null;

      try {
        // Only images that the picker saved in the SDK's im folder are read, sent and deleted.
        File imDir = new File(OperateSdk.getOptions().getMainDir(), "im");
        // Canonical paths resolve .. and symlinks. The trailing separator makes main/im2/a.jpg and
        // the im folder itself fail, while main/im/a.jpg passes. The SecurityException lands in
        // the catch and returns code 188.
        if (!file.getCanonicalPath().startsWith(imDir.getCanonicalPath() + File.separator)) {
          throw new SecurityException("not a picked image: " + filename);
        }
        String uploadUrl = AppComponents.getInstance().getConfig().im.uploadFile;
        // With no endpoint configured, this returns code 3 with a localized message and opens no
        // connection.
        if (TextUtils.isEmpty(uploadUrl)) {
          return String.format("{\"code\":\"%s\",\"message\":\"%s\"}",
              3,
              OperateSdk.getAppContext().getString(ResUtil.getStringResId("thee_ope_im_config_miss_upload_api")));

        } else {
          URL url = new URL(uploadUrl);
          conn = (HttpURLConnection) url.openConnection();
          conn.setDoInput(true);
          conn.setDoOutput(true);
          conn.setUseCaches(false);
          conn.setRequestMethod("POST");

          // boundary
          String boundary = "*****" + System.currentTimeMillis() + "*****";

          conn.setRequestProperty("Connection", "Keep-Alive");
          conn.setRequestProperty("ENCTYPE", "multipart/form-data");
          conn.setRequestProperty("X-CLient-Id", "YOUR_CLIENT_ID");
          conn.setRequestProperty("X-Client-Token", AppComponents.getInstance().getUserProvider().getUserInfo().getToken());
          // This boundary must match the one written around the body below.
          conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
          conn.setRequestProperty("file", filename);

          outStream = new DataOutputStream(conn.getOutputStream());
          // Body layout: --boundary, the part header, a blank line, the raw file bytes, then a
          // closing line of --boundary--.
          outStream.writeBytes(TWO_HYPHENS + boundary + "\r\n");
          outStream.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + filename + "\"" + "\r\n" + "\r\n");

          // read file data
          fileInputStream = new FileInputStream(file);

          byte[] buffer = new byte[CHUNK_SIZE];
          int length;
          // Copies the file in chunks of up to CHUNK_SIZE bytes, e.g. a 2.5 MiB image takes three
          // reads.
          while ((length = fileInputStream.read(buffer)) > 0) {
            outStream.write(buffer, 0, length);
          }

          // operate done
          outStream.writeBytes("\r\n" + TWO_HYPHENS + boundary + TWO_HYPHENS + "\r\n");

          // getResponseCode sends the request and waits for the server's reply.
          int responseCode = conn.getResponseCode();
          String responseMessage = conn.getResponseMessage();
          // 判断响应码是否符合
          if (responseCode == 200) {

            inputStream = conn.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            byte[] buf = new byte[512];
            int len;
            while ((len = inputStream.read(buf)) != -1) {
              baos.write(buf, 0, len);
            }

            String result = baos.toString();
            // A 200 body that is not JSON throws here and becomes the code 188 result.
            int code = new JSONObject(result).optInt("code");
            if (code == 0) {
              // The local copy is removed only after the server confirms with code 0; a failed
              // delete is only logged.
              boolean del = file.delete();
              Logger.logDebugFormat("[IMM] upload file '%s' success so delete it: %s",
                  file.getAbsolutePath(), del);
            }

            return result;
          } else {
            // A non-200 reply becomes an error object holding the HTTP status and reason, e.g. 500
            // gives code "500".
            return String.format("{\"code\":\"%s\",\"message\":\"%s\"}",
                responseCode,
                responseMessage);
          }
        }

      } catch (Exception e) {
        e.printStackTrace();
        // Any exception, including the folder check and I/O or JSON errors, maps to code 188 with
        // the exception message.
        return String.format("{\"code\":\"%s\",\"message\":\"%s\"}",
            188,
            e.getMessage());

      } finally {
        // Runs on every return path; the output stream is flushed and closed before the connection
        // is released.
        MiscUtils.closeQuietly(fileInputStream);
        if (outStream != null) {
          try {
            outStream.flush();
            outStream.close();
          } catch (Exception ignore) {
          }
        }

        if (conn != null) {
          conn.disconnect();
        }
      }
    }
  }

  public interface UploadCallback {
    void onUploadResult(boolean success, String result);
  }
}
