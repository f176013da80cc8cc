/*
 * Wraps the navigation-bar view group found under a host view and wires its return, close, title
 * and tool views through ResUtil resource-name ids. Setters return this so calls chain, as in
 * bindReturnListener(...).bindCloseListener(...) in the web clients. EmptyNavigationBar stands in
 * when no bar is inflated: it wraps a bare RelativeLayout and ignores wiring and title calls, so
 * owners never branch on the mode.
 */
package com.mivaria.operate.support.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivaria.operate.ResUtil;

public class NavigationBar {
    /**
     * Mode values read from HtmlFragment arguments and HtmlDialog's navigation field; 0 and 1
     * inflate a bar, 2 yields EmptyNavigationBar.
     */
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_INSIDE = 1;
    public static final int MODE_OUTSIDE = 2;

    public final ViewGroup container;

    public NavigationBar(View host) {
        // The host must contain a view with id thee_navigation_bar; a host that is that view
        // matches itself, which EmptyNavigationBar relies on.
        container = (ViewGroup) host.findViewById(ResUtil.getIdResId("thee_navigation_bar"));
    }

    public void setVisible(boolean visible) {
        container.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public NavigationBar bindReturnListener(View.OnClickListener listener) {
        // Throws if the container has no thee_nav_return view; unlike hideCloseButton there is no
        // null check.
        container.findViewById(ResUtil.getIdResId("thee_nav_return")).setOnClickListener(listener);
        return this;
    }

    public NavigationBar bindCloseListener(View.OnClickListener listener) {
        View close = container.findViewById(ResUtil.getIdResId("thee_nav_close"));
        // The close button is made visible here, so binding a close listener also shows the
        // button.
        close.setVisibility(View.VISIBLE);
        close.setOnClickListener(listener);
        return this;
    }

    public NavigationBar hideCloseButton() {
        View close = container.findViewById(ResUtil.getIdResId("thee_nav_close"));
        // Tolerates layouts without a close button.
        if (close != null) {
            close.setVisibility(View.GONE);
        }
        return this;
    }

    public NavigationBar setTitle(Object title) {
        TextView textView = (TextView) container.findViewById(ResUtil.getIdResId("thee_nav_title"));
        // An Integer is treated as a string resource id and a String as literal text; any other
        // type, null included, changes nothing.
        if (title instanceof Integer) {
            textView.setText((int) title);
        } else if (title instanceof String) {
            textView.setText(String.valueOf(title));
        }
        return this;
    }

    public NavigationBar setToolsClickListener(int layout, View.OnClickListener listener) {
        View toolView = inflateTools(layout);
        toolView.setOnClickListener(listener);
        return this;
    }

    public NavigationBar setButtons(int layout, NavigationButton... buttons) {
        View toolView = inflateTools(layout);
        View view;
        // Buttons whose id is not found in the inflated tools layout are skipped.
        for (NavigationButton item : buttons) {
            view = toolView.findViewById(item.id);

            if (view != null)
                view.setOnClickListener(item.listener);
        }

        return this;
    }

    public final View inflateTools(int layout) {
        ViewStub viewStub = (ViewStub) container.findViewById(ResUtil.getIdResId("thee_nav_tools_container"));
        viewStub.setLayoutResource(layout);
        // The tools stub can be inflated once, so setToolsClickListener and setButtons together
        // may be used only once per bar.
        return viewStub.inflate();
    }

    public static class EmptyNavigationBar extends NavigationBar {
        public EmptyNavigationBar(Context context) {
            super(createLayout(context));
        }

        /**
         * Gives the layout the bar's own id so the superclass constructor's findViewById returns
         * the layout itself, leaving container non-null.
         */
        public static ViewGroup createLayout(Context context) {
            RelativeLayout relativeLayout = new RelativeLayout(context);
            relativeLayout.setId(ResUtil.getIdResId("thee_navigation_bar"));
            return relativeLayout;
        }

        @Override
        public NavigationBar bindReturnListener(View.OnClickListener listener) {
            return this;
        }

        @Override
        public NavigationBar bindCloseListener(View.OnClickListener listener) {
            return this;
        }

        @Override
        public NavigationBar hideCloseButton() {
            return this;
        }

        @Override
        public NavigationBar setTitle(Object title) {
            return this;
        }

        @Override
        public NavigationBar setToolsClickListener(int layout, View.OnClickListener listener) {
            return this;
        }

        @Override
        public NavigationBar setButtons(int layout, NavigationButton... buttons) {
            return this;
        }
    }

    public static class NavigationButton {
        /**
         * Id looked up inside the inflated tools layout, with the listener to attach there.
         */
        public final int id;
        public final View.OnClickListener listener;

        public NavigationButton(int id, View.OnClickListener listener) {
            this.id = id;
            this.listener = listener;
        }
    }
}
