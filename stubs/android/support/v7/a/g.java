package android.support.v7.a;

import android.app.ActionBar;
import android.app.Activity;

/**
 * Stand-in for the support library's AppCompatActivity (obfuscated name): a plain Activity.
 */
public class g extends Activity {

    /** Support action bar: {@link SupportActionBar#n()} hides it. */
    public SupportActionBar m() {
        return new SupportActionBar(getActionBar());
    }

    /** Stand-in for the support ActionBar. */
    public static class SupportActionBar {
        private final ActionBar actionBar;

        SupportActionBar(ActionBar actionBar) {
            this.actionBar = actionBar;
        }

        /** Hides the action bar when there is one. */
        public void n() {
            if (actionBar != null) {
                actionBar.hide();
            }
        }
    }
}
