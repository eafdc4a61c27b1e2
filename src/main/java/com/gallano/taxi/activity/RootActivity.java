package com.gallano.taxi.activity;

import android.app.Activity;

/**
 * Base class of the app's screens (all but MainActivity, which extends the map activity).
 */
public class RootActivity extends Activity {
}
