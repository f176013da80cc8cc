/*
 * Fetches a list of startup ads from the server, prepares their images, and shows the first
 * prepared ad once in a dialog before UiController.showNext runs. The static ads list is shared
 * state. fetchAds replaces it, cacheImages fills in local paths and drops unusable entries, and
 * showAd reads and marks its first element. So showAd only shows an ad after a fetch has finished
 * and its images were prepared.
 */
package com.mivaria.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.network.RequestBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StartupAdManager {

    public static final String PNG_EXT = "png";
    public static final String GIF_EXT = "gif";
    public static final ImageLoader helper = new ImageLoader();

    /**
     * Used as the request URL in fetchAds.
     */
    public static final String AD_CACHE_KEY = ApiConfig.sdkApiUrl + "startupAd";

    public static List<StartupAdResponse.StartupAd> ads = new ArrayList<>();

    public static void fetchAds() {
        ChainedMap params = AppComponents.getInstance().getCommonParams();
        RequestBuilder.post()
                .setUrl(AD_CACHE_KEY)
                .addBodyParams(params)
                .executeAsync(
                        StartupAdResponse.class, new AlResultCallback<StartupAdResponse>() {
                            @Override
                            public void onResult(AlResult<StartupAdResponse> result) {
                                // Only a successful result whose code is 0 replaces ads; any other
                                // result keeps the previous list.
                                if (result.success() && result.code() == 0) {
                                    ads = result.data().ads;
                                    prepareAds(ads);
                                }
                            }
                        });
    }

    public static void prepareAds(List newAds) {
        cacheImages(newAds);
    }


    public static void showAd(final Activity act) {
        // Only the first ad is considered, and only once: it needs a local path set by cacheImages
        // and a shown flag that is still false. In every other case the next UI step starts at
        // once.
        if (ads.size() > 0 && !TextUtils.isEmpty(ads.get(0).localPath) && !ads.get(0).shown) {

            ads.get(0).shown = true;
            // The tracking arguments are set before the dialog shows, so events reported from it
            // refer to this ad.
            EventTracker.EventArgs.adId = ads.get(0).id;
            EventTracker.EventArgs.adTitle = ads.get(0).title;
            EventTracker.EventArgs.adJumpTo = ads.get(0).jumpTo;

            final ExitPopupDialog dialog = new ExitPopupDialog(act, "about:blank",
                    2, new AbsDialog.DialogBuilder()
                                                                       .setLayout(ResUtil.getLayoutResId(
                                                                               "thee_ope_special_shaped_dialog"))
                                                                       .setTheme(ResUtil.getStyleResId(
                                                                               "thee.Operate.Theme.Dialog.Content.Translucent")));
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Moves on to the next UI step on dismissal, unless the dialog reports that
                    // the user jumped elsewhere.
                    if (!dialog.isJumped()) {
                        UiController.getInstance().showNext();
                    }
                }
            });
            dialog.show();

        } else {
            UiController.getInstance().showNext();
        }
    }

    /**
     * Reads from adList but sets local paths on ads and removes from ads by the same index. It
     * therefore relies on adList being ads itself, as it is when called from fetchAds.
     */
    public static void cacheImages(List<StartupAdResponse.StartupAd> adList) {

        // Walks backwards, so removing entry i does not shift the lower indexes still to be
        // visited.
        for (int i = adList.size() - 1; i >= 0; i--) {

            String imageUrl = adList.get(i).imageUrl;
            // A GIF is downloaded to <external files dir>/special_shaped/<index>_shaped.gif, and
            // that file path becomes the local path; index 2, for example, gives 2_shaped.gif.
            if (imageUrl.endsWith(GIF_EXT)) {
                String imageFile = FileUtils.joinPath(FileUtils.joinPath(OperateSdk.getAppContext()
                                                                                 .getExternalFilesDir(
                                                                                         null)
                                                                                 .getAbsolutePath(),
                        "special_shaped"), i + "_shaped.gif");
                helper.downloadToFile(imageFile, imageUrl);
                ads.get(i).setLocalPath(imageFile);
            } else if (imageUrl.endsWith(PNG_EXT)) {
                helper.preload(imageUrl);
                ads.get(i).setLocalPath(imageUrl);
            } else {
                ads.remove(i);
            }
        }
    }

    public static class StartupAdResponse implements ResponseParser {

        public List<StartupAd> ads = new ArrayList<>();

        @Override
        public boolean isSuccess(int httpCode, JSONObject json) {
            // A response counts as successful on HTTP 200 with any parsed JSON body.
            return httpCode == 200 && json != null;
        }

        @Override
        public void parse(JSONObject json) {
            // A missing result array gives an empty list, and entries that are not objects are
            // skipped; missing string keys become "" through optString.
            JSONArray result = json.optJSONArray("result");
            for (int i = 0; result != null && i < result.length(); i++) {
                JSONObject data = result.optJSONObject(i);
                if (data != null) {
                    ads.add(new StartupAd(data.optString("id"), data.optString("title"),
                            data.optString("image"), data.optJSONObject("enter")));
                }
            }
        }


        public static class StartupAd {
            public String id;
            public String title;
            public JSONObject enter;
            public String imageUrl;
            public boolean shown;
            public String localPath;
            /**
             * Stays "" unless enter.action_args.extra holds jump_to, which the constructor reads.
             */
            public String jumpTo = "";

            public StartupAd(String id, String title, String imageUrl, JSONObject enter) {
                this.id = id;
                this.title = title;
                this.imageUrl = imageUrl;
                this.enter = enter;
                JSONObject actionArgs = enter == null ? null : enter.optJSONObject("action_args");
                if (actionArgs != null) {
                    JSONObject extra = actionArgs.optJSONObject("extra");
                    if (extra != null) {
                        jumpTo = extra.optString("jump_to");
                    }
                }
            }

            public void setLocalPath(String path) {
                this.localPath = path;
            }
        }

    }
}
