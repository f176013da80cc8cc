/*
 * Opens a web page in a requested orientation. If that orientation matches the game's, the page
 * opens in a full-screen dialog over the current activity. Otherwise it opens as this fragment in
 * OperateActivity; the fragment requests the orientation and restores the game's orientation when
 * destroyed. The choice travels through the static landscape field: the openWith methods set it
 * before open reads it, and initViews reads it again. Every open call therefore uses whatever
 * value was set last.
 */
package com.mivaria.operate.extension.index;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.HtmlFullScreenDialog;
import com.mivaria.operate.component.HtmlFullScreenFragment;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.HtmlFragment;

public class HtmlOrientation extends HtmlFullScreenFragment {
   /**
    * Shared by all instances and calls. It is set before open and read again by the fragment's
    * initViews.
    */
   public static boolean landscape;

   public static void openWithLandscapeParam(Activity activity, CharSequence title, String url, String flagKey) {
      landscape = url.contains(landscapeParam(flagKey));
      String newUrl = url.replace(landscapeParam(flagKey), "");
      open(activity, (String)title, newUrl);
   }

   public static void openWithOrientation(Activity activity, String title, String url, String orientation) {
      // "follow_game" copies the game's orientation. Any other value except "horizontal", null
      // included, means portrait.
      if ("follow_game".equals(orientation)) {
         landscape = !TheeOperate.getOptions().isPortrait();
      } else {
         landscape = "horizontal".equals(orientation);
      }

      open(activity, title, url);
   }

   public static void open(Activity activity, String title, String url) {
      boolean isGamePortrait = TheeOperate.getOptions().isPortrait();
      // Same orientation as the game: a dialog is enough, otherwise a separate activity is needed
      if (isGamePortrait && !landscape || !isGamePortrait && landscape) {
         new HtmlFullScreenDialog(activity, url, (new AbsDialog.DialogBuilder()).setTitle(title)).show();
         return;
      }

      HtmlFragment.newBuilder().setFragmentClass(HtmlOrientation.class).setEntryUrl(url).setTitle(title).start(activity, OperateActivity.class);
   }

   public static String landscapeParam(@NonNull String key) {
      return "&" + key + "=landscape";
   }

   @Override
   public void initViews() {
      super.initViews();
      if (landscape) {
         this.requestOrientation(0);
      } else {
         this.requestOrientation(1);
      }

   }

   @Override
   public void onDestroy() {
      // Restores the orientation from the game options before the fragment is torn down.
      this.requestOrientation(TheeOperate.getOptions().getOrientation());
      super.onDestroy();
   }
}
