package gr.lanvatix.tordalio.com;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import tordalio.service.android.service.AutoConnectScheduler;

/**
 * The launcher: starts AutoConnectScheduler, which starts AutoConnect once the user is logged in.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, AutoConnectScheduler.class));
    }
}
