package com.pelvatix.ads;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The post event experience factories that plugins registered, by content type.
 */
public class PEXRegistry {

    private static final Map<String, PEXFactory> factories = new ConcurrentHashMap<>();

    static void registerPEX(String contentType, PEXFactory pexFactory) {
        factories.put(contentType, pexFactory);
    }

    /**
     * @return A new handler for the content type, or null when no factory is registered for it.
     */
    public static PEXHandler getHandler(String contentType) {
        PEXFactory pexFactory = (contentType == null) ? null : factories.get(contentType);
        return (pexFactory == null) ? null : pexFactory.getHandler();
    }
}
