package de.fenlenor.sender;

import android.app.Activity;

/** SKELETON (issue 5). */
public final class MainActivity extends Activity {
}
