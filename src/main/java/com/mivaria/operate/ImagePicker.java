/*
 * Turns the result of an image-picking intent into a JSON array string. readImage copies each
 * picked URI into the "im" folder under the SDK main directory, using a name from fixFileName,
 * checks the copy against a 10 MB cap and stores a JPEG re-encoding as base64. Failures travel as
 * each PickedImage's error text rather than as exceptions, and limits are reported to the user by
 * toast.
 */
package com.mivaria.operate;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImagePicker {

    /**
     * extractImages clamps any requested maximum to this, e.g. 20 becomes 9 while 3 stays 3.
     */
    public static final int MAX_IMAGES = 9;




    public static class PickedImage {

        /**
         * 10 * 1024 * 1024 = 10,485,760 bytes; a file of exactly that size still passes.
         */
        public static final long MAX_SIZE_BYTES = 10 * 1024 * 1024;
        public String filePath;
        public String mimeType;
        public String base64Data = "";
        public String error;

        public boolean tooLarge;

        public void checkSize(long size){
            tooLarge = (size > MAX_SIZE_BYTES);
        }

        public JSONObject toJson(){
            try {
                JSONObject json = new JSONObject();
                json.put("filePath", filePath);
                json.put("mimeType", mimeType);
                // The data URL prefix is fixed whatever mimeType is, and if encoding failed
                // base64Data stays empty so only the prefix is sent.
                json.put("fileData", "data:image/jpg;base64," + base64Data);

                if (!TextUtils.isEmpty(error)) {
                    json.put("error", error);
                }

                return json;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return new JSONObject();
        }
    }

    /**
     * Multi-select clip data wins over the single data URI; with neither, the result is "[]".
     */
    public static String extractImages(Intent intent,int max){
        JSONArray array = new JSONArray();
        ContentResolver contentResolver = OperateSdk.getAppContext().getContentResolver();
        max = Math.min(max,MAX_IMAGES);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (intent.getClipData() != null) {
            int count = intent.getClipData().getItemCount();
            int pos = 0;
            boolean contentOverMaxSize = false;
            // pos counts only accepted images, so oversized ones don't use up a slot; the loop
            // stops once max images were accepted or the items run out.
            for(int index = 0; index < count && pos < max; index++) {
                ClipData clipData = intent.getClipData();

                PickedImage image = readImage(contentResolver, clipData.getItemAt(index).getUri());
                // Oversized images are left out, while images that only carry an error are still
                // added.
                if(image.tooLarge) {
                    contentOverMaxSize = true;
                    continue; //单个图片过大
                }
                array.put(image.toJson());
                pos++;
            }
            // Only a pick of more images than allowed is told about the limit.
            if(count > max) {
                // E.g. 12 items with a max of 9: nine are read, and this count toast is shown
                // instead of the size toast.
                ActivityHelper.showToast(ResUtil.formatStringById(ResUtil.getStringResId("thee_ope_im_selected_num_over_9n"),max));
            } else if(contentOverMaxSize) {
                ActivityHelper.showToast(ResUtil.getStringResId("thee_ope_im_selected_size_over_10M"));
            }
        } else if (intent.getData() != null) {
            PickedImage image = readImage(contentResolver, intent.getData());
            if(image.tooLarge) {
                ActivityHelper.showToast(ResUtil.getStringResId("thee_ope_im_selected_size_over_10M"));
            } else {
                array.put(image.toJson());
            }
        }
        return array.toString();
    }


    /**
     * Never throws an IOException: it is caught and its message becomes the error. A failed copy
     * leaves tooLarge false, so the image still reaches the array with its error.
     */
    public static PickedImage readImage(ContentResolver contentResolver, Uri uri){
        PickedImage picked = new PickedImage();
        String fileName;
        try {
            String mimeType = contentResolver.getType(uri);
            fileName=fixFileName(uri.getLastPathSegment(),mimeType);
            InputStream in = contentResolver.openInputStream(uri);
            String filePath;
            try {
                filePath = saveStream(in, fileName);
            } finally {
                MiscUtils.closeQuietly(in);
            }
            if (TextUtils.isEmpty(filePath)){
                picked.error = OperateSdk.getAppContext().getString(ResUtil.getStringResId("thee_ope_im_dump_image_error"), uri.toString());
            } else {
                picked.filePath = filePath;
                // The size is measured on the saved copy, so the whole stream is copied before the
                // cap applies.
                picked.checkSize(new File(filePath).length());
                picked.mimeType = mimeType;
                // The URI is opened a second time here because the first stream was used up by the
                // copy.
                String data = encodeBitmapBase64(contentResolver, uri);
                if(data != null) {
                    picked.base64Data = data;
                } else {
                    picked.error = OperateSdk.getAppContext().getString(ResUtil.getStringResId("thee_ope_im_compress_image_error"));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            picked.error = e.getMessage();
        }
        return picked;
    }


    /**
     * Keeps only the part after the last slash and appends a gif, png or jpg extension when the
     * type names one and it is missing, e.g. "42" with "image/png" gives "42.png". A null name
     * becomes the current time in milliseconds.
     */
    public static String fixFileName(String name,String mimeType){
        if(name == null) {
            name = String.valueOf(System.currentTimeMillis());
        } else {
            int index = name.lastIndexOf("/");
            if (index!=-1) {
                name = name.substring(index + 1);
            }
        }
        if(mimeType == null) {
            return name;
        }
      if(mimeType.contains("image/gif")&&!name.endsWith(".gif")){
          name += ".gif";
      } else if(mimeType.contains("image/png")&&!name.endsWith(".png")){
          name += ".png";
      } else if(mimeType.contains("image/jpg")&&!name.endsWith(".jpg")){
          name += ".jpg";
      }
      return name;

    }

    public static String encodeBitmapBase64(ContentResolver contentResolver,Uri uri)throws FileNotFoundException {
        InputStream in = contentResolver.openInputStream(uri);
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(in);
        } finally {
            MiscUtils.closeQuietly(in);
        }
        if (bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Re-encodes at quality 5 on the 0 to 100 scale whatever the source format; NO_WRAP
            // keeps the base64 on one line.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 5, stream);
            String base64Data = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
            return base64Data;
        } else {
            return null;
        }
    }

    /**
     * Returns the absolute path, or null when the folder can't be made or reading or writing
     * fails; an existing file with the same name is overwritten.
     */
    public static String saveStream(InputStream is,String fileName) {
        File saveDir = new File(OperateSdk.getOptions().getMainDir(),"im");
        if (!FileUtils.makeDirs(saveDir)) {
            return null;
        }

        byte[] buf = new byte[64 * 1024];
        int len;

        File file = new File(saveDir, fileName);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);

            // Copies in 64 KB chunks until read returns -1; the caller closes the input stream.
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            MiscUtils.closeQuietly(fos);
        }
        return null;
    }



}
