package com.pelvatix.ads;

import java.util.Map;

/**
 * The content of an ad as the server sent it, with its metadata.
 */
public class AdContent {

    private final String content;
    private final Map<String, Object> metadata;

    public AdContent(String content, Map<String, Object> metadata) {
        this.content = content;
        this.metadata = metadata;
    }

    public String getContent() {
        return content;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }
}
