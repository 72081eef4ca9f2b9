package telemetry;

import com.google.android.gms.common.api.internal.m_2;
import com.google.android.gms.common.internal.j_2;

import tasks.CompletionSource;

/**
 * Task body that sends one telemetry request through the bound service proxy and completes the
 * caller's task.
 */
public final class TelemetryCallback implements m_2 {
    public final j_2 request;

    @Override
    public final void a(Object clientObject, Object sourceObject) {
        j_2 telemetryRequest = this.request;
        com.google.android.gms.common.internal.b_2 client = (TelemetryServiceClient) clientObject;
        CompletionSource completionSource = (CompletionSource) sourceObject;
        // Read but never used; the send does not depend on it.
        int version = ClientTelemetryClient.featureVersion;
        ((TelemetryServiceProxy) client.D()).sendTelemetry(telemetryRequest);
        // Completed with null right after the send call returns, so the task reports success
        // without a result value.
        completionSource.setResult(null);
    }

    public TelemetryCallback(j_2 request) {
        this.request = request;
    }
}
