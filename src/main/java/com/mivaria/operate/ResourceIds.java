/*
 * Looks up resource ids by name and type at runtime in the app's own package, with strict variants
 * for ids, drawables and animations.
 */
package com.mivaria.operate;

import android.content.Context;
import android.content.res.Resources;

public class ResourceIds {

    public static int getResourceId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * getIdentifier returns 0 for an unknown name, so each require method turns 0 into a
     * Resources.NotFoundException carrying that name.
     */
    public static int requireId(Context context, String name) {
        int resId = getResourceId(context, name, "id");
        if (resId != 0) {
            return resId;
        } else {
            throw new Resources.NotFoundException(name);
        }
    }

    public static int requireDrawable(Context context, String name) {
        int resId = getResourceId(context, name, "drawable");
        if (resId != 0) {
            return resId;
        } else {
            throw new Resources.NotFoundException(name);
        }
    }

    public static int requireAnim(Context context, String name) {
        int resId = getResourceId(context, name, "anim");
        if (resId != 0) {
            return resId;
        } else {
            throw new Resources.NotFoundException(name);
        }
    }

}
