/*
 * A base fragment for screens hosted by AbsActivity. onCreateView inflates the subclass layout
 * into rootView, marks it clickable, then calls initViews. The view helpers search only inside
 * rootView. The title comes from the arguments, as a string resource id or a plain string, with a
 * subclass default as fallback. handleBackPressed and onLeave are hooks the host activity calls.
 * Navigation methods hand off to the host activity.
 */
package com.mivaria.operate.support.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.mivaria.operate.AppChecks;
import com.mivaria.operate.ChannelInstantiator;
import com.mivaria.operate.Logger;
import com.mivaria.operate.ResUtil;

/**
 * <p>
 * <p>基础 {@link Fragment} 支持类
 */
public abstract class AbsFragment extends DialogFragment {
    public static final String KEY_FRAGMENT_TITLE = "AbsFragment.KEY_FRAGMENT_TITLE";
    /**
     * Assigned in onCreateView. The helpers dereference it, so they must run after inflation, for
     * example from initViews.
     */
    public View rootView;

    /**
     * <p>获取 {@link Fragment} 实例
     */
    public static AbsFragment newInstance(Class<? extends AbsFragment> clz, Bundle bundle) {
        // Returns null when the class cannot be instantiated; arguments are set only on a created
        // instance.
        AbsFragment absFragment = ChannelInstantiator.create(clz);
        if (absFragment != null) absFragment.setArguments(bundle);
        return absFragment;
    }

    /**
     * 是否应该执行 inflate fragment 布局
     */
    public boolean shouldInflate() {
        return true;
    }

    /**
     * <p>绑定Fragment {@link Fragment#onCreateView(LayoutInflater, ViewGroup, Bundle)} View
     */
    @LayoutRes
    public abstract int getLayoutResId();

    /**
     * <p>在成功Create View之后初始化View
     */
    public abstract void initViews();

    /**
     * <p>暴露给 {@link AbsActivity} 统一处理返回键事件
     *
     * @return true, 则拦截并自行处理返回键事件
     */
    public boolean handleBackPressed() {
        return false;
    }

    /**
     * <p>通知该 {@link AbsFragment} 准备退出, 执行一些必要的Resource清除操作
     * <p>该方法只会在Fragment Host中显示的 {@link AbsFragment} 副本中被回调, 并且在 {@link AbsActivity#finish()} 中执行
     */
    public void onLeave() {
    }

    /**
     * <p>请求屏幕横竖屏模式, 该方法在Activity存在的情况下等同于 {@link Activity#setRequestedOrientation(int)}
     */
    public void requestOrientation(int screenOrientation) {
        Activity activity = getActivity();
        if (AppChecks.isActivityAlive(activity)) activity.setRequestedOrientation(screenOrientation);
    }

    @SuppressLint("InflateParams") // 配置View非根布局文件
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
        @Nullable Bundle savedInstanceState) {

        if (!shouldInflate()) {
            Toast.makeText(getActivity(), ResUtil.getStringById(ResUtil.getStringResId("thee_error_broken_state")), Toast.LENGTH_SHORT).show();
            finishActivity();
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        int layoutId = getLayoutResId();
        // A layout id of 0 yields no view, and initViews is not called.
        if (layoutId == 0) return null;
        // Inflated without a parent, so the root element's own layout_* attributes are not
        // applied; the container decides its size.
        rootView = inflater.inflate(layoutId, null, false);
        // 防止rootView穿透
        rootView.setClickable(true);
        // initViews runs only once rootView is assigned, so findView and the setters work inside
        // it.
        initViews();
        return rootView;
    }

    @SuppressWarnings("unchecked")
    public final <T extends View> T findView(@IdRes int id) {
        // The cast is unchecked; asking for the wrong view type fails with ClassCastException
        // where the result is used.
        return (T) rootView.findViewById(id);
    }

    /**
     * <p>子类继承并设置一个默认Fragment标题, 如果没有提供 Arguments 中相应的标题
     */
    public String getDefaultTitle() {
        return "";
    }

    /**
     * Order: a non-zero Integer resource id, then a non-empty String, then getDefaultTitle. For
     * example, an Integer 0 or an empty String both fall through to the default.
     */
    public final String resolveTitle() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The raw get is used because the value may be stored as either an Integer or a
            // String.
            Object value = bundle.get(KEY_FRAGMENT_TITLE);
            if (value instanceof Integer) {
                int titleRes = (int) value;
                if (titleRes != 0) return getString(titleRes);
            } else if (value instanceof String) {
                String title = (String) value;
                if (!TextUtils.isEmpty(title)) return title;
            }
        }
        return getDefaultTitle();
    }

    /**
     * The return button goes through navigateBack, so the host's onBackPressed and any
     * handleBackPressed override still apply.
     */
    public final void setupTitleBar() {
        new NavigationBar(rootView)
            .setTitle(resolveTitle())
            .bindReturnListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navigateBack();
                }
            });
    }

    public final void showFragment(Fragment fragment, boolean addToBackStack) {
        // The cast assumes the host is an AbsActivity; any other host throws ClassCastException. A
        // null activity or fragment is only logged.
        AbsActivity activity = (AbsActivity) getActivity();
        if (activity == null || fragment == null) {
            Logger.logWtfFormat("WARNING: Activity or fragment is null? ");
        } else {
            activity.showFragment(fragment, addToBackStack);
        }
    }

    public final void setText(@IdRes int id, CharSequence text) {
        TextView textView = rootView.findViewById(id);
        if (textView != null) textView.setText(text);
    }

    public final void setTextResource(@IdRes int id, @StringRes int textRes) {
        TextView textView = rootView.findViewById(id);
        if (textView != null) textView.setText(textRes);
    }

    /**
     * Also forces the view to be clickable and focusable, so plain views such as a TextView
     * respond to taps.
     */
    public final void setClickListenerById(@IdRes int id, View.OnClickListener listener) {
        View clickView = rootView.findViewById(id);
        if (clickView != null) {
            clickView.setClickable(true);
            clickView.setFocusable(true);
            clickView.setOnClickListener(listener);
        }
    }

    public final void setVisibleOrInvisible(@IdRes int id, boolean visible) {
        View targetView = findView(id);
        if (targetView != null) targetView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public final void setVisibleOrGone(@IdRes int id, boolean visible) {
        View targetView = findView(id);
        if (targetView != null) targetView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public final void finishActivity() {
        if (getActivity() != null) getActivity().finish();
    }

    /**
     * Routes through the activity's back handling instead of popping directly, so
     * handleBackPressed hooks still apply.
     */
    public void navigateBack() {
        if (getActivity() != null) getActivity().onBackPressed();
    }
}
