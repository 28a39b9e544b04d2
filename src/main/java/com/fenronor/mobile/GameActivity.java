/*
 * The launch activity. It keeps GameKeepAliveService running for as long as it exists, and turns
 * Patcher's background throttle on while it is off the screen.
 */
package com.fenronor.mobile;

import android.app.Activity;
import android.os.Bundle;

public final class GameActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        GameKeepAliveService.start(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Patcher.setBackground(false);
    }

    @Override
    protected void onStop()
    {
        Patcher.setBackground(true);
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        GameKeepAliveService.stop(this);
        super.onDestroy();
    }
}
