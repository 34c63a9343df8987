package com.pelvatix.ads;

import org.json.JSONObject;

/**
 * A post event experience as an ad's content describes it.
 */
public class PostEventExperience {

    public String id;
    public boolean cacheable;
    public String contentType;
    public boolean secret;
    public JSONObject data;
}
