package com.pelvatix.ads;

/**
 * Makes the handlers of one content type of post event experience.
 */
public interface PEXFactory {

    PEXHandler getHandler();
}
