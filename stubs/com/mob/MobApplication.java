// Stand-in for the share SDK's application base class: a plain Application.
package com.mob;

import android.app.Application;

public class MobApplication extends Application {
}
