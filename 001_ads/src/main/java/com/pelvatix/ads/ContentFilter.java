package com.pelvatix.ads;

/**
 * Tells whether an ad adapter can serve a given ad content.
 */
public interface ContentFilter {

    boolean accepts(AdContent adContent);
}
