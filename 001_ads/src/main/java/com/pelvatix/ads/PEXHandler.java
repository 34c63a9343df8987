package com.pelvatix.ads;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

/**
 * Runs a post event experience (PEX): what happens after an event of an ad, such as a click.
 */
public interface PEXHandler {

    interface PEXHandlerListener {

        /**
         * @param event     The event, such as "adLeftApplication".
         * @param arguments The event's arguments.
         */
        void onEvent(String event, Map<String, Object> arguments);
    }

    interface PEXPrepareListener {

        /**
         * @param errorInfo The error, or null once the experience is ready.
         */
        void onComplete(ErrorInfo errorInfo);
    }

    void execute(Context context, PEXHandlerListener pexHandlerListener, JSONObject arguments);

    void prepare(PEXPrepareListener pexPrepareListener, boolean cache, JSONObject arguments);

    void release();
}
