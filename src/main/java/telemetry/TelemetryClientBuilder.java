/*
 * Factory that the client framework calls to create a TelemetryServiceClient. It passes the
 * context, looper, settings, options and both connection callbacks through unchanged.
 */
package telemetry;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;

final class TelemetryClientBuilder extends Api.AbstractClientBuilder {
    /**
     * Each call builds a new client, and the builder keeps no reference to it.
     */
    @Override
    public final Api.Client buildClient(Context context, Looper looper,
            ClientSettings clientSettings, Object options,
            ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        // The options object is cast without a check; anything other than
        // TelemetryLoggingOptions throws ClassCastException here.
        return new TelemetryServiceClient(context, looper, clientSettings, (TelemetryLoggingOptions) options, callbacks, failedListener);
    }
}
