/*
 * Gives every screen a shared lifecycle. onCreate asks the subclass for its layout, installs the
 * layout's R.id.toolbar as the support action bar, and shows the up arrow when isParentReachable
 * agrees. onPostCreate reads the toolbar's background colour, reports it through
 * onToolbarSwatchReady, and posts delayedAdLoad to the handler; onDestroy withdraws that post. The
 * up arrow is answered in onOptionsItemSelected by finishing the screen. Subclasses fill in the
 * empty hooks; of the answering hooks, the base itself consults only isToolbarEnabled and
 * isParentReachable.
 */
package com.privomex.Wisin;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the screens. onCreate sets the layout through the setContentView() hook and makes
 * the layout's toolbar the action bar; once the screen has finished onCreate it gets the toolbar
 * colours, and after start-up one onDelayedAdLoad call.
 */
public class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen can navigate up to the screen it came from. With the "material"
     * style that is the previous screen of the task, reached through the toolbar's up arrow, so a
     * screen that is the root of its task has none. Other styles have no up navigation here.
     */
    static class ParentChecker {
        boolean check(Activity activity, String style) {
            // equals is called on the literal, so a null style gives false instead of throwing.
            return "material".equals(style) && !activity.isTaskRoot();
        }
    }

    /**
     * Handler() binds to the looper of the thread that builds the activity, normally the main
     * thread, so the posted runnable runs there.
     */
    private final Handler handler = new Handler();
    /**
     * A single shared instance, so removeCallbacks in onDestroy can find exactly what onPostCreate
     * posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hook must set the layout before the lookup below; if it sets none, findViewById
        // gives null and no action bar is installed.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar skips the action-bar setup instead of failing.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                // isParentReachable is false in the base, so the up arrow appears only when a
                // screen overrides it.
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    /**
     * Runs after the screen's onCreate: reports the toolbar's background colour (-1 when it has
     * none, that is "use the theme") with -1 for the text colour, then posts the delayed ad load.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarColor = -1;
        // instanceof is false for null, so a disabled toolbar, a missing one or a non-colour
        // background such as an image all leave -1.
        Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
        Drawable background = toolbar != null ? toolbar.getBackground() : null;
        if (background instanceof ColorDrawable) {
            toolbarColor = ((ColorDrawable) background).getColor();
        }
        onToolbarSwatchReady(toolbarColor, -1);
        // post defers onDelayedAdLoad to a later turn of the looper, after the lifecycle calls
        // already in progress have returned.
        handler.post(delayedAdLoad);
    }

    @Override
    protected void onDestroy() {
        // Removes a still-pending ad load, so onDelayedAdLoad does not run on a destroyed screen.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * The toolbar's up arrow goes back to the previous screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The same isParentReachable check that showed the arrow guards this, so without an
        // override a home press goes to the superclass.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // finish returns to whatever screen lies below in the task; no parent activity is
            // started.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Ends a screen's onCreateOptionsMenu(Menu) after it has inflated its items. hideItems hides
     * them all; the screens pass false. Returns true, so the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideItems) {
        if (hideItems) {
            // The items stay in the menu; only their visibility changes.
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setVisible(false);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /** Hook: the screen sets its layout here, e.g. setContentView(R.layout.audio_main). */
    protected void setContentView() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Called once the screen has finished onCreate. -1 means "use the theme", for either colour.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    /** Called once after start-up; a screen loads its ad here. */
    public void onDelayedAdLoad() {
    }

    // Hooks a screen answers about itself. The base asks isToolbarEnabled and isParentReachable.

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text "null" instead of throwing.
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        // The simple class name, e.g. "Audio427008" for that screen.
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }
}
