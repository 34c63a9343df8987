/*
 * Holds the application context passed at construction and hands it to a new URI handler on every
 * getHandler call, so handlers share only that context.
 */
package com.pelvatix.ads.uriexperience;

import android.content.Context;

import com.pelvatix.ads.PEXFactory;
import com.pelvatix.ads.PEXHandler;

public class UriExperiencePEXFactory implements PEXFactory {

    private Context applicationContext;

    public UriExperiencePEXFactory(final Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    //region com.pelvatix.ads.PEXFactory implementation
    @Override
    public PEXHandler getHandler() {
        return new UriExperiencePEXHandler(applicationContext);
    }
    //endregion

}
