/*
 * Inflates a layout, lets the subclass bind its views, then stores this holder as the view's tag.
 */
package com.mivaria.operate;

import android.view.View;

public abstract class ViewHolder<M> {

    public View createView(int layoutId) {
        View view = OperateSdk.inflateLayout(layoutId);
        bindView(view);
        view.setTag(this);
        return view;
    }

    public abstract void bindView(View rootView);

    public abstract void bindData(int position, M data);
}
