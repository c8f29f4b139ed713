// Stand-in for Qt for Android's QtActivity (not served by any registry): the real one hosts the
// Qt/QML user interface; here it is a plain Activity so that AppActivity can run.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity
{
}
