/*
 * Shows the home screen with one button each for the connect, setup and tag-scan screens; each
 * button starts its activity. The connection status in the header is refreshed whenever the screen
 * comes back to the foreground.
 */
package com.mitazo.reader;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** The home screen: leads to the three working screens. */
public class MainActivity extends AppCompatActivity {

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_main);
        Ui.header(this, getString(R.string.app_name), false);
        findViewById(R.id.btnConnect).setOnClickListener(v -> startActivity(new Intent(this, ConnectActivity.class)));
        findViewById(R.id.btnSetup).setOnClickListener(v -> startActivity(new Intent(this, SetupActivity.class)));
        findViewById(R.id.btnTags).setOnClickListener(v -> startActivity(new Intent(this, TagScanActivity.class)));
    }

    /**
     * Runs on every return to this screen, not only on creation. The status therefore shows a link
     * made or lost on another screen, read from the shared ReaderLink.
     */
    @Override protected void onResume() {
        super.onResume();
        ReaderLink link = ReaderLink.get(this);
        Ui.status(this, link.isConnected(), link.getDeviceName());
    }
}
