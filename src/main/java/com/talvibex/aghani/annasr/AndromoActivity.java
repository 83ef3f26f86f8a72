/*
 * Gives every screen the same creation sequence. onCreate has the subclass set its layout, then
 * installs the toolbar as the action bar, with an up arrow for detail screens or screens with a
 * reachable parent. onPostCreate runs after the subclass has built its views: it colours the
 * status bar, hands the primary colour to the subclass and queues the ad hook. The home button
 * finishes the screen, and subclasses supply the layout, flags and analytics strings through the
 * abstract methods.
 */
package com.talvibex.aghani.annasr;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the screen, sets up its toolbar and title, and tells the
 * screen the toolbar's colours once its views are built.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Holds no state and reads only its arguments. For example, style "material" with two parent
     * class names gives true, but with one name, with null or with any other style it gives false.
     */
    public static class ActivityHelper {
        /**
         * The material navigation style leads back up to the parent screen, which lists the
         * classes of getParentClassNamesArray; with this screen alone in it there is no parent to
         * go to.
         */
        public boolean isParentReachable(AndromoActivity activity, String navigationStyle) {
            String[] classNames = activity.getParentClassNamesArray();
            return "material".equals(navigationStyle) && classNames != null && classNames.length > 1;
        }
    }

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, because the toolbar only exists once the subclass's
        // layout is set.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            // A layout without the toolbar id leaves toolbar null and the screen without a support
            // action bar, so subclasses must allow for a null toolbar.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                // getSupportActionBar cannot be null here because setSupportActionBar was just
                // called with a toolbar.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            }
        }
    }

    /** Runs once the screen's own onCreate has built its views. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int swatch = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
        // The status bar colour can only be set from Lollipop on, and it is set only when the
        // subclass opts in.
        if (getHandleCustomWindowColor() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(swatch);
        }
        // -1 as the text colour lets the screen take it from its toolbar theme.
        onToolbarSwatchReady(swatch, -1);
        // Posting to the decor view defers onDelayedAdLoad to a later main-thread message instead
        // of running it inside onPostCreate.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate arrives as android.R.id.home. Finishing returns to
        // whatever screen lies below in the back stack rather than starting a parent screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Ends the screen's own options menu; this app adds no common entries to it. */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean addCommonItems) {
        // menuInflater and addCommonItems are not used; the result is the platform's default for
        // the menu.
        return super.onCreateOptionsMenu(menu);
    }

    /** Called once the screen is laid out; a screen with an ad prepares it here. */
    public void onDelayedAdLoad() {
    }

    /** Called after onCreate with the toolbar's colour and text colour (-1: from the theme). */
    protected abstract void onToolbarSwatchReady(int swatch, int toolbarTextColor);

    protected abstract void setContentView();

    /**
     * May return null, which ActivityHelper.isParentReachable treats as having no parent.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();
}
