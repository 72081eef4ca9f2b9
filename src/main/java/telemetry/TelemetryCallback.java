/*
 * Remote call that sends one TelemetryData request through the connected telemetry service, then
 * completes the task with a null result.
 */
package telemetry;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class TelemetryCallback implements RemoteCall {
    public final TelemetryData request;

    @Override
    public final void accept(Object clientObject, Object sourceObject) throws RemoteException {
        // The casts expect a TelemetryServiceClient and a TaskCompletionSource, and any other type
        // throws ClassCastException.
        BaseGmsClient client = (TelemetryServiceClient) clientObject;
        TaskCompletionSource completionSource = (TaskCompletionSource) sourceObject;
        ((TelemetryServiceProxy) client.getService()).sendTelemetry(this.request);
        // Reached only if sendTelemetry did not throw, so a RemoteException propagates and no
        // result is set.
        completionSource.setResult(null);
    }

    public TelemetryCallback(TelemetryData request) {
        this.request = request;
    }
}
