package android.support.v4.a;

import android.app.Activity;

/**
 * Stand-in for the support library's activity base, kept under its shrunk name. The app uses only
 * what a plain Activity offers (getFragmentManager, getActionBar), so this is that Activity.
 */
public class f extends Activity {
}
