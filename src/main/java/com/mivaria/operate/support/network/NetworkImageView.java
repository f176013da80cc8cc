/*
 * Volley NetworkImageView that can pass each loaded bitmap through caller-supplied drawable
 * transforms before showing it. It loads either through the loader from OperateSdk.getNetwork or
 * through a given ImageLoaderHelper.
 */
package com.mivaria.operate.support.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.mivaria.operate.OperateSdk;

public class NetworkImageView extends com.android.volley.toolbox.NetworkImageView {

    public NetworkImageView(Context context) {
        super(context);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void loadImage(String url, ImageLoaderHelper.DrawableTransform... transforms) {
        // Transforms are stored before setImageUrl because a memory-cache hit can deliver the
        // bitmap during that call.
        this.transforms = transforms;
        super.setImageUrl(url, OperateSdk.getNetwork());
    }

    public void loadImageWithCache(String url, ImageLoaderHelper imageLoader, ImageLoaderHelper.DrawableTransform... transforms) {
        this.transforms = transforms;
        super.setImageUrl(url, imageLoader);
    }

    public ImageLoaderHelper.DrawableTransform[] transforms;

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        Drawable tdw;
        // Each transform gets a fresh BitmapDrawable of the original bitmap, not the previous
        // transform's result, and only the last transform's drawable is shown. If that drawable is
        // null, or the array is empty, the plain bitmap is used.
        if (bitmap != null && transforms != null) {
            tdw = null;
            for (ImageLoaderHelper.DrawableTransform transform : transforms) {
                tdw = transform.transform(new BitmapDrawable(bitmap));
            }
            if (tdw != null) {
                super.setImageDrawable(tdw);
                return;
            }
        }
        super.setImageBitmap(bitmap);
    }
}
