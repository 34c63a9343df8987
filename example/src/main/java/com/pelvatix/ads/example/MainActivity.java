package com.pelvatix.ads.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.pelvatix.ads.recommendscontrol.RecommendsControl;

import kotlin.Unit;

/**
 * Shows a recommends control from the layout, and its result in a text view.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        final TextView status = findViewById(R.id.status);
        RecommendsControl recommendsControl = findViewById(R.id.recommends_control);
        // The handlers may be called off the UI thread.
        recommendsControl.setSuccessHandler(message -> {
            runOnUiThread(() -> status.setText(getString(R.string.loaded, message)));
            return Unit.INSTANCE;
        });
        recommendsControl.setErrorHandler(errorInfo -> {
            runOnUiThread(() -> status.setText(getString(R.string.failed, errorInfo.getDescription())));
            return Unit.INSTANCE;
        });
        recommendsControl.loadContent();
    }
}
