package com.pelvatix.ads;

/**
 * Serves the content of one ad for an ad class, such as a native ad.
 */
public interface AdAdapter {

    /**
     * @return An error if the content can't be served, else null.
     */
    ErrorInfo prepare(AdContent adContent);

    void release();
}
