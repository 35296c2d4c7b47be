/*
 * Keeps no context and ignores both descriptor and lease check, so no upload ever begins.
 */
package app.jne.sentry;

import android.content.Context;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** Upload stub that always reports cancellation. */
final class RemoteMedia {
    RemoteMedia(Context ignored) { }
    String upload(JSONObject descriptor, BooleanSupplier leaseValid) { return "CANCELLED"; }
}
