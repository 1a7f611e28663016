// Stand-in for the Kivy host activity (org.kivy.android.PythonActivity), whose real code comes
// with the Kivy/python-for-android build and is not in this repository. It keeps the members the
// app uses: the static mActivity and Activity's lifecycle and key dispatch. Its content is a plain
// view in place of the SDL surface the Python UI draws on.
package org.kivy.android;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

public class PythonActivity extends Activity {
    public static PythonActivity mActivity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        View surface = new View(this);
        surface.setBackgroundColor(Color.BLACK);
        setContentView(surface);
    }

    @Override
    protected void onDestroy() {
        if (mActivity == this) mActivity = null;
        super.onDestroy();
    }

    /** The Kivy window takes BACK itself and hands it to the Python app. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) return true;
        return super.dispatchKeyEvent(event);
    }
}
