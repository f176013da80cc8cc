/*
 * A holder is made by reflection only when there is no row to reuse; recycled rows find theirs
 * again through the view tag.
 */
package com.mivaria.operate;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * A list adapter whose rows are built and bound by a new holder of the given class on the given
 * layout.
 */
public class ItemAdapter<T> extends BaseAdapter {

    public final AbsListView listView;
    public final List<T> items;
    public final Class<? extends ViewHolder> holderClass;
    public final int layoutId;

    public ItemAdapter(AbsListView listView, List<T> items, Class<? extends ViewHolder> holderClass, int layoutId) {
        this.listView = listView;
        this.items = items;
        this.holderClass = holderClass;
        this.layoutId = layoutId;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // getView relies on createView leaving the holder in the new view's tag, since the
            // cast below reads it back on every call.
            convertView = ReflectUtils.newInstance(holderClass).createView(layoutId);
        }
        ((ViewHolder<T>) convertView.getTag()).bindData(position, getItem(position));
        return convertView;
    }
}
