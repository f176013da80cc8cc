/*
 * A view-less fragment that opens the system picker for images as soon as it is created, and hands
 * the picked result back through a static MediaPickCallback. It prefers a gallery app or the
 * documents UI when one can handle the request. It finishes its host activity once the picker
 * returns and delivers at most one result per callback.
 */
package com.mivaria.operate.im;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivaria.operate.ImagePicker;
import com.mivaria.operate.Logger;
import com.mivaria.operate.support.app.AbsFragment;

import java.util.List;

public class MediaChooser extends AbsFragment {

  public static final int REQUEST_CODE_PICK = 2;
  public static final String KEY_MAX_NUM_CHOSEN = "MediaChooser.KEY_MAX_NUM_CHOSEN";
  /**
   * Set by the caller before the result arrives, and cleared after one delivery.
   */
  public static MediaPickCallback callback;

  @Override
  public int getLayoutResId() {
    return 0;
  }

  @Override
  public void initViews() {
    // Empty
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    return null;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Picking starts in onCreate, so showing the fragment is enough to open the picker.
    pickMedia();
  }

  public void pickMedia() {

    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    intent.setType("image/*");
    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

    String browser = findGalleryPackage(intent);
    Logger.logDebugFormat("[IMM] choose media browser: %s", browser);

    if (browser != null) {
      intent.setPackage(browser);
    }

    startActivityForResult(Intent.createChooser(intent, "Choose Pictures"),
        REQUEST_CODE_PICK);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == REQUEST_CODE_PICK) {
      if (resultCode == Activity.RESULT_OK) {
        // The cap defaults to 1 when there are no arguments or no KEY_MAX_NUM_CHOSEN entry.
        int photoMaxNum = 1;
        Bundle arguments = getArguments();
        if (arguments != null) {
          photoMaxNum = arguments.getInt(KEY_MAX_NUM_CHOSEN, 1);
        }
        finishActivity();

        if (callback != null) {
          String images = ImagePicker.extractImages(data, photoMaxNum);
          callback.onChosen(images);
          // Cleared after use, so a later result without a new request reaches no one.
          callback = null;
        }

      } else {
        // On cancel the page gets no call, and callback stays set for the next pick.
        finishActivity();
      }
    }
  }

  // prefers a gallery app or the system document picker when one is installed
  public final String findGalleryPackage(Intent intent) {
    Activity activity = getActivity();
    if (activity != null) {
      PackageManager packageManager = activity.getPackageManager();
      List<ResolveInfo> resInfos = packageManager.queryIntentActivities(intent, 0);
      // Takes the first match in the order queryIntentActivities returns. It gives null when
      // nothing matches or the fragment is detached, which leaves the plain chooser.
      for (ResolveInfo resInfo : resInfos) {
        String packageName = resInfo.activityInfo.packageName;
        if (packageName.contains("gallery")) {
          return packageName;
        }
        if ("com.android.documentsui".equals(packageName)) {
          return packageName;
        }
      }
    }
    return null;
  }

  public interface MediaPickCallback {
    void onChosen(String mediaId);
  }
}
