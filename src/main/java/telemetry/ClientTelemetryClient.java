package telemetry;

import android.content.Context;

import com.google.android.gms.common.api.internal.q_2;
import com.google.android.gms.common.internal.j_2;

import options.TelemetryOptions;
import options.TelemetryOptionsProvider;

import tasks.Task;

/**
 * Client for the ClientTelemetry API; each sendRequest becomes one task run on
 * TelemetryServiceClient.
 */
public final class ClientTelemetryClient extends com.google.android.gms.common.api.c_2<TelemetryOptions> implements TelemetryOptionsProvider {
    public static final int featureVersion;
    private static final com.google.android.gms.common.api.a_2.g_2<TelemetryServiceClient> clientKey = new com.google.android.gms.common.api.a_2.g_2<>();
    private static final com.google.android.gms.common.api.a_2.a_3<TelemetryServiceClient, TelemetryOptions> clientFactory = new TelemetryClientBuilder();
    /**
     * The key and factory must be created before this line, since static fields initialize in
     * declaration order and a null would reach the API object.
     */
    private static final com.google.android.gms.common.api.a_2<TelemetryOptions> api = new com.google.android.gms.common.api.a_2<>("ClientTelemetry.API", clientFactory, clientKey);

    static {
        featureVersion = 0;
    }

    public ClientTelemetryClient(Context context, TelemetryOptions telemetryOptions) {
        super(context, api, telemetryOptions, com.google.android.gms.common.api.c_2.a_2.c);
    }

    /**
     * Builds a task that declares callFeatures as required, then hands it to e(...) to run against
     * the connected service.
     */
    @Override
    public final Task<Void> sendRequest(j_2 request) {
        q_2.a_2 builder = q_2.a();
        builder.d(telemetryfeatures.TelemetryFeatures.callFeatures);
        // The false flag is passed unchanged to the builder; its meaning lies in that builder.
        builder.c(false);
        builder.b(new TelemetryCallback(request));
        return e(builder.a());
    }
}
