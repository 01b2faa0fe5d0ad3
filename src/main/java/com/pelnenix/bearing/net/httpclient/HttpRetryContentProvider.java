/*
 * Binds the event-based provider base to the "http_retry" table, keyed by its "oid" column.
 */
package com.pelnenix.bearing.net.httpclient;

import android.net.Uri;

import com.pelnenix.bearing.client.eventguide.model.EventBasedContentProvider;

/**
 * Content provider for the HTTP retry table.
 */
public final class HttpRetryContentProvider extends EventBasedContentProvider {
    @Override
    public String getTableName() {
        return "http_retry";
    }

    @Override
    public String getOidColumn() {
        return "oid";
    }

    public static Uri.Builder getUri(String eventOid) {
        // Passes this provider's authority, the event oid and "httpRetry" to the inherited URI
        // builder.
        return getUri("com.pelnenix.appPDjlhG6SdE.httpretry.provider", eventOid, "httpRetry");

    }
}
