// Stand-in for the AutoNavi map SDK, which can't be had here.
package com.autonavi.mapapi;

import android.app.Activity;

public class MapActivity extends Activity {
}
