/*
 * Gives every screen the same start-up order. The subclass sets its content view first. When it
 * enables a toolbar and the layout has a view with id toolbar, that toolbar becomes the action
 * bar, with the Up arrow shown as isParentReachable says. After creation, the theme's primary
 * colour goes to onToolbarSwatchReady for the subclass to apply. SharedState lets all instances of
 * one screen class share the answer to whether Up leads anywhere.
 */
package com.welbelio.songs.lasthits;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: the content view, the toolbar as action bar, and the hooks each
 * screen fills in.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * State shared by every instance of one screen class.
     */
    public static class SharedState {
        /**
         * Null until the first call works out the answer; after that the stored value is returned
         * without looking at the parent names again.
         */
        private Boolean mParentReachable;

        /**
         * A screen can go Up when the app's first screen (the first entry of its parent class
         * names) is another one. The answer is worked out once per screen class.
         */
        public boolean isParentReachable(AndromoActivity activity, String style) {
            if (mParentReachable == null) {
                String[] parents = activity.getParentClassNamesArray();
                // For example, with first parent "Home", the class "<package>.Home" gets false and
                // any other class gets true; an empty array also gives false.
                mParentReachable = parents.length > 0
                        && !activity.getClass().getName().equals(activity.getPackageName() + "." + parents[0]);
            }
            return mParentReachable;
        }
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come first: findViewById below only finds the toolbar once the content view is set.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
            // A layout without the toolbar view leaves the screen with no support action bar,
            // which setToolbarTitle allows for.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    /**
     * The screen's views are all in place by now, so the toolbar colours reach them.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        }
    }

    /**
     * Called with the toolbar colour and a tint for what stands on it; a tint of -1 means the
     * toolbar theme's text colour.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int tintColor) {
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflated) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when a banner may be loaded after the screen has started.
     */
    public void onDelayedAdLoad() {
    }
}
