package com.pelvatix.ads.nativeplacement;

/**
 * A part of a native ad, such as a text view, an image or a bundle of parts.
 */
public interface NativeComponent {

    /**
     * Frees what the component holds; it is not used afterwards.
     */
    void release();
}
