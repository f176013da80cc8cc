/*
 * Copies one JSON object into public fields for a popup: message text, tips, a detail link, a
 * thread id and two optional buttons with their labels. Missing string keys read as empty strings
 * and missing numbers as 0, so absent keys never make construction fail.
 */
package com.mivaria.operate;

import android.support.annotation.NonNull;

import org.json.JSONObject;

public class AgaModel {
    public final String message;
    public String tips;
    public boolean isShowDetail;
    public String detailUrl;
    public int tid;


    public boolean isCloseVisible;
    public String closeText;

    public boolean isVerifyVisible;

    public String verifyText;

    public AgaModel(JSONObject object){
        message = object.optString("msg","");
        tips = object.optString("tips");
        // Each flag is true only for the exact value 1, so a value of 2 or a missing key gives
        // false.
        isShowDetail = object.optInt("is_show_detail") == 1;
        detailUrl = object.optString("detail_url");
        tid = object.optInt("tid");
        isCloseVisible = object.optInt("is_button_close",0) == 1;
        closeText = object.optString("button_close");
        isVerifyVisible = object.optInt("is_button_verify",0) == 1;
        verifyText = object.optString("button_verify");
    }

    /**
     * Lists every field, for logging.
     */
    @NonNull
    @Override
    public String toString() {
        return "AgaModel{" +
                "message='" + message + '\'' +
                ", tips='" + tips + '\'' +
                ", isShowDetail=" + isShowDetail +
                ", detailUrl='" + detailUrl + '\'' +
                ", tid=" + tid +
                ", btnCloseVisible=" + isCloseVisible +
                ", btnClose='" + closeText + '\'' +
                ", btnVerifyVisible='" + isVerifyVisible + '\'' +
                ", btnVerify='" + verifyText + '\'' +
                '}';
    }
}
