/*
 * Every screen gets the same start-up and Up handling. onCreate runs the subclass's
 * setContentView() first, then either installs the toolbar, with the Up arrow set by
 * isParentReachable(), or hides it. Pressing Up asks parentClass for a target, starts it with
 * CLEAR_TOP when there is one, and finishes the current screen in every case. Subclasses change
 * behaviour only through the overridable hooks, which here return fixed defaults.
 */
package com.Welvotec.myapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: an AppCompatActivity whose content comes from the subclass's
 * setContentView(), with a Toolbar (R.id.toolbar) as its action bar and Up navigation to the
 * first parent class named by getParentClassNamesArray(). Ads and analytics are hooks only.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent screen to go Up to: one of its parent class names
     * that is a class of this app other than the screen itself.
     */
    public static class ParentHelper {
        /**
         * Only parentClass decides the answer; style is not read.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            return parentClass(activity) != null;
        }
    }

    /**
     * Walks the names in array order and returns the first that loads, is an Activity and is not
     * the screen itself. For example {"a.Missing", "x.Home"} skips the first through
     * ClassNotFoundException and returns x.Home. A null or empty array, or no match, gives null.
     */
    static Class<?> parentClass(AndromoActivity activity) {
        String[] names = activity.getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                try {
                    Class<?> c = Class.forName(name);
                    // Skipping the screen's own class keeps Up from reopening the same screen, and
                    // the Activity test keeps non-screen classes out of the Intent.
                    if (c != activity.getClass() && Activity.class.isAssignableFrom(c)) {
                        return c;
                    }
                } catch (ClassNotFoundException e) {
                    // not part of this build
                }
            }
        }
        return null;
    }

    /** Sets the screen's content view; called by onCreate. */
    protected abstract void setContentView();

    /**
     * Default: no Up arrow; onCreate reads this only when the toolbar is enabled.
     */
    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Empty, so parentClass finds nothing and Up only finishes the screen.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        return null;
    }

    protected String getActivityTypeForAnalytics() {
        return null;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /** Called with a toolbar colour and its text colour when a colour swatch is known. */
    protected void onToolbarSwatchReady(int baseColor, int inverseTextColor) {
    }

    /** Ads are loaded by the screens themselves; this is their later chance to do it again. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, because the toolbar is part of the layout the subclass
        // sets.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A layout without R.id.toolbar skips all toolbar setup.
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setSupportActionBar(toolbar);
                // getSupportActionBar() is non-null here because setSupportActionBar has just
                // installed the toolbar.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                toolbar.setVisibility(Toolbar.GONE);
            }
        }
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** The screens' menus end here; the flag asks for no further common items. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = parentClass(this);
            if (parent != null) {
                // CLEAR_TOP returns to an existing parent instance in the task and removes the
                // screens above it, instead of stacking a new copy.
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            // Runs even without a parent, so Up then acts like Back.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
