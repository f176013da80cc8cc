/*
 * Hosts one entry Fragment inside a generic activity whose theme, layout, orientation and fragment
 * class all arrive as Intent extras. The nested builder writes those extras and bundles caller
 * arguments under a single key. onCreate reads them back through parseIntent, creates the named
 * fragment from its class name with ChannelInstantiator, and commits it into the fragment
 * container view. Later navigation swaps or stacks fragments in that same container. finish and
 * onBackPressed pass leave and back events on to the AbsFragment being shown. The public fields
 * hold only their defaults until parseIntent has run.
 */
package com.mivaria.operate.support.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.mivaria.operate.ActivityHelper;
import com.mivaria.operate.AppChecks;
import com.mivaria.operate.ChannelInstantiator;
import com.mivaria.operate.DisplayCutoutUtils;
import com.mivaria.operate.Logger;
import com.mivaria.operate.OperateSdk;
import com.mivaria.operate.ResUtil;

import java.io.Serializable;
import java.util.List;

public abstract class AbsActivity extends FragmentActivity {
    public static final String KEY_ACTIVITY_THEME = "AbsActivity.KEY_ACTIVITY_THEME";
    public static final String KEY_ACTIVITY_LAYOUT = "AbsActivity.KEY_ACTIVITY_LAYOUT";
    public static final String KEY_ENTRY_FRAGMENT = "AbsActivity.KEY_ENTRY_FRAGMENT";
    public static final String KEY_SCREEN_ORIENTATION = "AbsActivity.KEY_SCREEN_ORIENTATION";
    public static final String KEY_PASSTHROUGH_ARGS = "AbsActivity.KEY_PASSTHROUGH_ARGS";
    /**
     * Filled by parseIntent from the launching Intent; each falls back to an SDK default when its
     * extra is absent.
     */
    public int layoutRes;
    public int themeRes;
    public String entryFragment;
    /**
     * -1 means "leave orientation alone"; onCreate calls setRequestedOrientation only for other
     * values.
     */
    public int screenOrientation = -1;
    public Bundle passthroughArgs;

    /**
     * Entry point for callers: returns a builder bound to the calling activity and the concrete
     * subclass to start.
     */
    public static ActivityBuilder createLauncher(Activity activity, Class<? extends AbsActivity> clz) {
        return new ActivityBuilder(activity, clz);
    }

    @Override
    @SuppressLint("WrongConstant")
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // parseIntent fails when the SDK has no app context, when there is no Intent, or when no
        // entry fragment name was supplied. The activity then finishes before any layout is
        // inflated.
        if (!parseIntent()) {
            finishWithError();
            return;
        }

        Logger.logDebugFormat("AbsActivity args: %s, %s, %s", entryFragment, String.valueOf(passthroughArgs), screenOrientation);

        if (screenOrientation != -1) setRequestedOrientation(screenOrientation);

        // A null result, for example when the class name cannot be turned into a Fragment, ends
        // the activity the same way as a bad Intent.
        Fragment fragment = ChannelInstantiator.create(entryFragment, Fragment.class);
        if (fragment == null) {
            finishWithError();
        } else {
            // The whole passthrough bundle becomes the fragment's arguments. It is null when the
            // Intent lacked that extra.
            fragment.setArguments(passthroughArgs);

            // The theme and cutout handling come before setContentView so the inflated layout
            // picks them up. A themeRes of 0 keeps the theme declared for the activity.
            if (themeRes != 0) setTheme(themeRes);
            if (OperateSdk.getOptions().compatNotch) DisplayCutoutUtils.applyCutoutToActivity(this);
            setContentView(layoutRes);
            // The first fragment uses TRANSIT_NONE, so it appears without animation.
            // commitAllowingStateLoss lets the commit go through even if state was already saved,
            // instead of throwing.
            getSupportFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_NONE)
                .replace(ResUtil.getIdResId("thee_ope_fragment_container"), fragment)
                .commitAllowingStateLoss();
        }
    }

    /**
     * Calls super.finish() directly, which skips this class's finish override, so no onLeave
     * callback or pop transition runs on the error path.
     */
    public void finishWithError() {
        if (OperateSdk.getAppContext() != null) ActivityHelper.showToast(ResUtil.getStringResId("thee_error_broken_state"));
        super.finish();
    }

    /**
     * Replaces the container content using the globally configured animations. With addToBackStack
     * the entry is named by the fragment class name, so a back press restores the previous
     * fragment.
     */
    public final void showFragment(Fragment fragment, boolean addToBackStack) {
        OperateSdk.Options options = OperateSdk.getOptions();
        FragmentTransaction transaction = getSupportFragmentManager()
            .beginTransaction()
            .setCustomAnimations(options.enterAnim, options.exitAnim, options.popEnterAnim, options.popExitAnim);
        if (addToBackStack) transaction.addToBackStack(fragment.getClass().getName());
        transaction.replace(ResUtil.getIdResId("thee_ope_fragment_container"), fragment).commitAllowingStateLoss();
    }

    /**
     * Unlike showFragment, this adds on top of the current fragment and always records a back
     * stack entry, so back removes only the added one.
     */
    public final void addFragment(Fragment fragment) {
        OperateSdk.Options options = OperateSdk.getOptions();
        FragmentTransaction transaction = getSupportFragmentManager()
            .beginTransaction()
            .setCustomAnimations(options.enterAnim, options.exitAnim, options.popEnterAnim, options.popExitAnim);
        transaction.addToBackStack(fragment.getClass().getName());
        transaction.add(ResUtil.getIdResId("thee_ope_fragment_container"), fragment).commitAllowingStateLoss();
    }

    @Override
    public void finish() {
        super.finish();
        // Call `onLeave` on AbsFragment(s) for necessary cleanup resources
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        OperateSdk.Options options;
        // Plays the configured pop animations for the closing activity. It is skipped when the SDK
        // has no options.
        if ((options = OperateSdk.getOptions()) != null) overridePendingTransition(options.popEnterAnim, options.popExitAnim);
        for (Fragment fragment : fragmentList) {
            // Only the first AbsFragment in the manager's list that is visible, or the sole
            // fragment when there is just one, receives onLeave. The break means at most one
            // fragment is notified.
            if (fragment instanceof AbsFragment && (fragment.isVisible() || fragmentList.size() == 1)) {
                ((AbsFragment) fragment).onLeave();
                break;
            }
        }
    }

    /**
     * Gives visible AbsFragments the first chance at the back key. The first one whose
     * handleBackPressed returns true consumes it. Otherwise the default behaviour pops the back
     * stack or finishes.
     */
    @Override
    public void onBackPressed() {
        boolean handled = false;
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragmentList) {
            if (fragment instanceof AbsFragment && fragment.isVisible()) {
                if (((AbsFragment) fragment).handleBackPressed()) {
                    handled = true;
                    break;
                }
            }
        }
        if (!handled) super.onBackPressed();
    }

    public final boolean parseIntent() {
        if (OperateSdk.getAppContext() == null) return false;
        Intent intent = getIntent();
        if (intent != null) {
            // Defaults: the support layout, the SDK theme, and -1 for orientation. entryFragment
            // and passthroughArgs stay null when their extras are absent.
            layoutRes = intent.getIntExtra(KEY_ACTIVITY_LAYOUT, ResUtil.getLayoutResId("thee_ope_support_activity"));
            themeRes = intent.getIntExtra(KEY_ACTIVITY_THEME, OperateSdk.getTheme());
            entryFragment = intent.getStringExtra(KEY_ENTRY_FRAGMENT);
            passthroughArgs = intent.getBundleExtra(KEY_PASSTHROUGH_ARGS);
            screenOrientation = intent.getIntExtra(KEY_SCREEN_ORIENTATION, -1);
            // Success depends only on a non-empty fragment name. Layout and theme are never
            // validated here.
            return !TextUtils.isEmpty(entryFragment);
        } else {
            return false;
        }
    }

    /**
     * Theme, layout, orientation and entry fragment are written to the Intent at once. Extras are
     * collected in a separate Bundle and attached only in start.
     */
    public static final class ActivityBuilder {
        public final Intent intent;
        public final Activity activity;
        public Bundle extras;

        public ActivityBuilder(Activity activity, Class<? extends AbsActivity> clz) {
            this.activity = activity;
            extras = new Bundle();
            intent = new Intent(activity, clz);
        }

        public ActivityBuilder setTheme(@StyleRes int theme) {
            intent.putExtra(KEY_ACTIVITY_THEME, theme);
            return this;
        }

        public ActivityBuilder setLayout(@LayoutRes int layout) {
            intent.putExtra(KEY_ACTIVITY_LAYOUT, layout);
            return this;
        }

        public ActivityBuilder setOrientation(int orientation) {
            intent.putExtra(KEY_SCREEN_ORIENTATION, orientation);
            return this;
        }

        public ActivityBuilder setEntryFragment(Class<? extends AbsFragment> clz) {
            intent.putExtra(KEY_ENTRY_FRAGMENT, clz.getName());
            return this;
        }

        public ActivityBuilder putString(String key, String value) {
            extras.putString(key, value);
            return this;
        }

        /**
         * The Integer is unboxed, so a null value throws NullPointerException; putBoolean behaves
         * the same way.
         */
        public ActivityBuilder putInt(String key, Integer value) {
            extras.putInt(key, value);
            return this;
        }

        public ActivityBuilder putBoolean(String key, Boolean value) {
            extras.putBoolean(key, value);
            return this;
        }

        public ActivityBuilder putSerializable(String key, Serializable value) {
            extras.putSerializable(key, value);
            return this;
        }

        /**
         * Replaces the collected bundle, discarding values from earlier put calls. Later put calls
         * write into the bundle given here.
         */
        public ActivityBuilder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        /**
         * Does nothing, silently, when the calling activity is no longer alive. Extras are
         * attached here, so every put made before start is included.
         */
        public void start() {
            if (AppChecks.isActivityAlive(activity)) {
                intent.putExtra(KEY_PASSTHROUGH_ARGS, extras);
                ActivityHelper.startActivityWithAnim(activity, intent);
            }
        }
    }
}
