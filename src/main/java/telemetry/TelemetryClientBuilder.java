package telemetry;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.internal.k_2;

import options.TelemetryOptions;

/**
 * Factory registered with the API so the framework builds a TelemetryServiceClient per connection.
 */
final class TelemetryClientBuilder extends com.google.android.gms.common.api.a_2.a_3 {
    @Override
    public final com.google.android.gms.common.api.a_2.f_2 b(Context context, Looper looper,
            com.google.android.gms.common.internal.c_2 clientSettings, Object options,
            com.google.android.gms.common.api.internal.e_2 callbacks, k_2 failedListener) {
        // The options object is cast without a check; anything other than TelemetryOptions throws
        // ClassCastException here.
        return new TelemetryServiceClient(context, looper, clientSettings, (TelemetryOptions) options, callbacks, failedListener);
    }
}
