/*
 * Stand-in for the listener of io.github.yavski:fab-speed-dial, which no registry here serves: it
 * holds only the member that the app overrides.
 */
package io.github.yavski.fabspeeddial;

import android.view.MenuItem;

public class SimpleMenuListenerAdapter {

    public boolean onMenuItemSelected(MenuItem menuItem) {
        return false;
    }
}
