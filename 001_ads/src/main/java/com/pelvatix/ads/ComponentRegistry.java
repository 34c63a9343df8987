package com.pelvatix.ads;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Components that plugins provide, such as waterfall providers, each made by the factory
 * registered under its id.
 */
public class ComponentRegistry {

    private static final Logger logger = Logger.getInstance(ComponentRegistry.class);

    private static final Map<String, ComponentFactory> factories = new ConcurrentHashMap<>();

    /**
     * Makes a component.
     */
    public interface ComponentFactory {

        Object newInstance(Context context);
    }

    /**
     * Registers the factory under the id, replacing any factory registered before.
     */
    public static void registerComponent(String componentId, ComponentFactory componentFactory) {
        factories.put(componentId, componentFactory);
    }

    /**
     * @return A new component from the factory registered under the id, or null when there is none.
     */
    public static Object getComponent(String componentId, Context context) {
        ComponentFactory componentFactory = factories.get(componentId);
        if (componentFactory == null) {
            logger.w(String.format("No component registered for id '%s'", componentId));
            return null;
        }
        return componentFactory.newInstance(context.getApplicationContext());
    }
}
