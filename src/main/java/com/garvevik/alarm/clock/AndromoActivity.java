/*
 * Base activity that the app's screens extend. onCreate lets the subclass build its layout through
 * setContentView(), then finds the toolbar and either installs it as the support action bar or
 * hides it, as isToolbarEnabled() decides. The title and Up-button helpers work through that
 * action bar when there is one and fall back to the plain activity otherwise. Subclasses supply
 * the layout and answer the abstract questions about title, type, parent screens and toolbar
 * colour.
 */
package com.garvevik.alarm.clock;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import java.util.Locale;

/**
 * Base of the app's screens: sets the screen's content view and its Toolbar as the action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether the app's theme is of a kind, by the theme's resource name.
     */
    public static class ThemeHelper {
        /**
         * Looks up the application theme's resource entry name and tests it for the kind as a
         * case-insensitive substring, so an entry named "AppThemeDark" matches kind "dark". A
         * theme id of 0 means no theme is set and gives false before any lookup.
         */
        public boolean isTheme(Context context, String kind) {
            int theme = context.getApplicationInfo().theme;
            return theme != 0 && context.getResources().getResourceEntryName(theme)
                    .toLowerCase(Locale.US).contains(kind.toLowerCase(Locale.US));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's layout must be in place first, or findViewById below finds no toolbar.
        setContentView();
        Toolbar toolbar = findViewById(R.id.toolbar);
        // A layout without R.id.toolbar is left alone and keeps whatever action bar the theme
        // gives, possibly none, which setToolbarTitle and onCreateOptionsMenu both allow for.
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setSupportActionBar(toolbar);
            } else {
                toolbar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With no support action bar the title goes to the activity itself, so the call never fails
     * for lack of a toolbar.
     */
    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * Ends a screen's menu creation; with showUp, the Up button shows when the parent screen can
     * be reached.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showUp) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The Up arrow needs both the caller's showUp and a reachable parent. With no action
            // bar the step is skipped, and the result still comes from the superclass.
            actionBar.setDisplayHomeAsUpEnabled(showUp && isParentReachable());
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when a delayed ad may be loaded; screens with ads reload them.
     */
    public void onDelayedAdLoad() {
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void onToolbarSwatchReady(int swatchColor, int swatchType);
}
