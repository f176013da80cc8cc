/*
 * Parses a config JSON object into status fields, popup configurations, countdown notices and an
 * id-keyed popup map. parse reads the flat fields first, then sorts pop_config entries by type
 * into one field per type. It then loads the countdown array into CountdownConfig, reads an
 * offline popup, and puts other_popups into a map keyed by JSON key. Finally the type 1 to 3
 * popups from pop_config join that map under their own ids. isSuccess accepts only code 200.
 */
package com.mivaria.operate;

import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigResponse implements ResponseParser {

    public String token;
    public int interval;
    public int timeRemaining;
    public int idcardStatus;
    public int verifyStatus;

    public boolean verified;

    public AgaPopupConfig typeOnePopup;
    public Notice typeTwoPopup;
    public AuthUiConfig typeThreePopup;
    public PopupConfig typeFourPopup;
    public PopupResponse typeFivePopup;

    public CountdownConfig countdown;
    public AgaPopupConfig offlinePopup;

    public Map<String, Object> otherPopups;

    @Override
    public boolean isSuccess(int code, JSONObject dataJson) {
        return code == 200;
    }

    @Override
    public void parse(JSONObject json) {
        idcardStatus = json.optInt("idcard_status");
        verifyStatus = json.optInt("verify_status");
        token = json.optString("token");
        interval = json.optInt("interval");
        timeRemaining = json.optInt("time_remaining");

        // True only when verify_status and idcard_status are both 1; a missing key counts as 0, so
        // either key absent gives false.
        verified = json.optInt("verify_status", 0) == 1 && json.optInt("idcard_status", 0) == 1;

        JSONArray popConfig = json.optJSONArray("pop_config");
        // Unknown types and non-object entries are skipped; if two entries share a type, the later
        // one replaces the earlier field.
        if (popConfig != null && popConfig.length() > 0) {
            for (int i = 0, size = popConfig.length(); i < size; i++) {
                JSONObject item = popConfig.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                int type = item.optInt("type");
                if (type == 1) {
                    AgaPopupConfig popup = new AgaPopupConfig();
                    typeOnePopup = popup;
                    popup.parseJson(item);
                } else if (type == 2) {
                    Notice notice = new Notice();
                    typeTwoPopup = notice;
                    notice.parse(item);
                } else if (type == 3) {
                    AuthUiConfig pageConfig = new AuthUiConfig();
                    typeThreePopup = pageConfig;
                    pageConfig.parse(item);
                } else if (type == 4) {
                    PopupConfig popup = new PopupConfig();
                    typeFourPopup = popup;
                    popup.parse(item);
                } else if (type == 5) {
                    PopupResponse popup = new PopupResponse();
                    typeFivePopup = popup;
                    popup.parse(item);
                }
            }
        }

        JSONArray countdown = json.optJSONArray("countdown");
        // An empty or missing array leaves countdown null.
        if (countdown != null && countdown.length() > 0) {
            CountdownConfig config = new CountdownConfig();
            this.countdown = config;
            CountdownConfig.load(config, countdown);
        }

        JSONObject offline = json.optJSONObject("offline");
        // The offline popup is parsed only when its type is 1; otherwise offlinePopup stays null.
        if (offline != null && offline.optInt("type") == 1) {
            AgaPopupConfig popup = new AgaPopupConfig();
            offlinePopup = popup;
            popup.parseJson(offline);
        }

        JSONObject other = json.optJSONObject("other_popups");
        // Always a new map after parse, even when other_popups is missing.
        otherPopups = new HashMap<>();
        // Each value is stored under its JSON key; unknown types and non-object values are left
        // out.
        if (other != null) {
            for (Iterator<String> iterator = other.keys(); iterator.hasNext(); ) {
                String path = iterator.next();
                JSONObject item = other.optJSONObject(path);
                if (item == null) {
                    continue;
                }
                int type = item.optInt("type");
                // Type numbers here map to different classes than in pop_config: 1 is ActionItem
                // and 5 is AgaPopupConfig.
                if (type == 1) {
                    ActionItem actionItem = new ActionItem();
                    actionItem.parseJson(item);
                    otherPopups.put(path, actionItem);
                } else if (type == 2) {
                    Notice notice = new Notice();
                    notice.parse(item);
                    otherPopups.put(path, notice);
                } else if (type == 3) {
                    AuthUiConfig page = new AuthUiConfig();
                    page.parse(item);
                    otherPopups.put(path, page);
                } else if (type == 4) {
                    PopupConfig popup = new PopupConfig();
                    popup.parse(item);
                    otherPopups.put(path, popup);
                } else if (type == 5) {
                    AgaPopupConfig popup = new AgaPopupConfig();
                    popup.parseJson(item);
                    otherPopups.put(path, popup);
                }
            }
        }

        // Entries from other_popups take priority: a pop_config popup is added only when its id is
        // non-empty and no entry already uses it. Types 4 and 5 from pop_config are never added to
        // the map.
        if (typeOnePopup != null && !TextUtils.isEmpty(typeOnePopup.popupId)
                && !otherPopups.containsKey(typeOnePopup.popupId)) {
            otherPopups.put(typeOnePopup.popupId, typeOnePopup);
        }

        if (typeTwoPopup != null && !TextUtils.isEmpty(typeTwoPopup.id)
                && !otherPopups.containsKey(typeTwoPopup.id)) {
            otherPopups.put(typeTwoPopup.id, typeTwoPopup);
        }

        if (typeThreePopup != null && !TextUtils.isEmpty(typeThreePopup.id)
                && !otherPopups.containsKey(typeThreePopup.id)) {
            otherPopups.put(typeThreePopup.id, typeThreePopup);
        }
    }

    /**
     * Holds type 2 countdown notices keyed by their moment, plus the moments in array order.
     */
    public static class CountdownConfig {
        public List<Integer> moments = new ArrayList<>();
        public SparseArray<Notice> entriesByMoment = new SparseArray();

        /**
         * Static entry point that fills the given config in place.
         */
        public static void load(CountdownConfig config, JSONArray countdown) {
            config.parseEntries(countdown);
        }

        public final void parseEntries(JSONArray countdown) {
            for (int i = 0, size = countdown.length(); i < size; i++) {
                JSONObject pop = countdown.optJSONObject(i);
                if (pop == null) {
                    continue;
                }

                // Entries of any other type are dropped.
                if (pop.optInt("type") != 2) {
                    continue;
                }
                // A missing moment becomes -1. If two entries share a moment, the list holds it
                // twice but the SparseArray keeps only the later notice; for example moments 30
                // and 30 give the list [30, 30] and a single entry at 30.
                int moment = pop.optInt("moment", -1);
                Notice notice = new Notice();
                notice.parse(pop);
                moments.add(moment);
                entriesByMoment.put(moment, notice);
            }
        }
    }
}
