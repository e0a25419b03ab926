/*
 * Stand-in for appcompat-v7's ActionBarActivity, which no registry serves as a jar at a version
 * that still holds it. The app uses nothing of it beyond support-v4's FragmentActivity; the action
 * bar is the platform's own, from the theme.
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class ActionBarActivity extends FragmentActivity {
}
