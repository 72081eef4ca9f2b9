package telemetry;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.common.internal.TelemetryLoggingClient;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;
import com.google.android.gms.internal.base.zad;
import com.google.android.gms.tasks.Task;

/**
 * Client for the ClientTelemetry API; each log call becomes one task run on
 * TelemetryServiceClient.
 */
public final class ClientTelemetryClient extends GoogleApi<TelemetryLoggingOptions> implements TelemetryLoggingClient {
    private static final Api.ClientKey<TelemetryServiceClient> clientKey = new Api.ClientKey<>();
    private static final Api.AbstractClientBuilder<TelemetryServiceClient, TelemetryLoggingOptions> clientFactory = new TelemetryClientBuilder();
    /**
     * The key and factory must be created before this line, since static fields initialize in
     * declaration order and a null would reach the API object.
     */
    private static final Api<TelemetryLoggingOptions> api = new Api<>("ClientTelemetry.API", clientFactory, clientKey);

    public ClientTelemetryClient(Context context, TelemetryLoggingOptions telemetryOptions) {
        super(context, api, telemetryOptions, GoogleApi.Settings.DEFAULT_SETTINGS);
    }

    /**
     * Builds a task that declares the client telemetry feature (zad.zab) as required, then hands it
     * to doBestEffortWrite to run against the connected service.
     */
    @Override
    public final Task<Void> log(TelemetryData request) {
        TaskApiCall.Builder builder = TaskApiCall.builder();
        builder.setFeatures(zad.zab);
        // The false flag is passed unchanged to the builder; its meaning lies in that builder.
        builder.setAutoResolveMissingFeatures(false);
        builder.run(new TelemetryCallback(request));
        return doBestEffortWrite(builder.build());
    }
}
