package com.pelvatix.ads;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An ad, served by the first ad adapter registered for its ad class whose content filter accepts
 * its content.
 */
public class Ad {

    private static final Logger logger = Logger.getInstance(Ad.class);

    public static final int ERROR_NO_ADAPTER = -1;
    public static final int ERROR_CREATING_ADAPTER = -2;

    private static final List<AdAdapterRegistration> registrations = new CopyOnWriteArrayList<>();

    private AdAdapter adAdapter;

    private static class AdAdapterRegistration {
        final Class<?> adClass;
        final Class<? extends AdAdapter> adAdapterClass;
        final ContentFilter contentFilter;

        AdAdapterRegistration(Class<?> adClass, Class<? extends AdAdapter> adAdapterClass, ContentFilter contentFilter) {
            this.adClass = adClass;
            this.adAdapterClass = adAdapterClass;
            this.contentFilter = contentFilter;
        }
    }

    static void registerAdAdapter(Class<?> adClass, Class<? extends AdAdapter> adAdapterClass,
                                  ContentFilter contentFilter) {
        registrations.add(new AdAdapterRegistration(adClass, adAdapterClass, contentFilter));
    }

    public AdAdapter getAdAdapter() {
        return adAdapter;
    }

    /**
     * Creates and prepares the adapter for the content.
     *
     * @param adClass   The class of the ad, such as a native ad.
     * @param adContent The content.
     * @return An error if no adapter accepts the content or the adapter fails to prepare, else
     * null.
     */
    public ErrorInfo prepare(Class<?> adClass, AdContent adContent) {
        for (AdAdapterRegistration registration : registrations) {
            if (registration.adClass != adClass || !registration.contentFilter.accepts(adContent)) {
                continue;
            }
            AdAdapter newAdAdapter;
            try {
                newAdAdapter = registration.adAdapterClass.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                logger.e("Unable to create ad adapter " + registration.adAdapterClass.getName(), e);
                return new ErrorInfo(Ad.class.getName(), "Unable to create ad adapter", ERROR_CREATING_ADAPTER);
            }
            ErrorInfo errorInfo = newAdAdapter.prepare(adContent);
            if (errorInfo == null) {
                adAdapter = newAdAdapter;
            }
            return errorInfo;
        }
        return new ErrorInfo(Ad.class.getName(), "No ad adapter accepts the content for " + adClass.getSimpleName(),
                ERROR_NO_ADAPTER);
    }
}
