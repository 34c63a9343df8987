package com.pelvatix.ads.verizonsspreporter;

import android.content.Context;

/**
 * The SSP reporter that {@link VerizonSSPReporterPlugin} prepares. It holds the application
 * context that its reports are to be made from.
 */
public class VerizonSSPReporter {

    private final Context applicationContext;

    public VerizonSSPReporter(Context applicationContext) {
        this.applicationContext = applicationContext;
    }
}
