/*
 * GMS client for the client telemetry service. It supplies the descriptor, start action, required
 * features and minimum version, and wraps the bound IBinder in a TelemetryServiceProxy. The
 * framework calls these overrides while connecting. getService then returns the proxy built in
 * createServiceInterface, and TelemetryCallback calls sendTelemetry on it.
 */
package telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;
import com.google.android.gms.internal.base.zad;

public final class TelemetryServiceClient extends GmsClient {
    private final TelemetryLoggingOptions settings;

    public TelemetryServiceClient(Context context, Looper looper, ClientSettings clientSettings,
            TelemetryLoggingOptions telemetryOptions, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        super(context, looper, 270, clientSettings, callbacks, failedListener);
        this.settings = telemetryOptions;
    }

    @Override
    public final int getMinApkVersion() {
        return 203400000;
    }

    @Override
    protected final Bundle getGetServiceRequestExtraArgs() {
        // The request's extra arguments come from the stored options' zaa bundle, so settings must
        // be non-null here.
        return this.settings.zaa();
    }

    @Override
    protected final IInterface createServiceInterface(IBinder iBinder) {
        TelemetryServiceProxy proxy;
        // A null binder yields a null interface instead of a proxy.
        if (iBinder == null) {
            proxy = null;
        } else {
            // queryLocalInterface returns an in-process object registered under this descriptor,
            // if there is one. That object is reused only when it is already a
            // TelemetryServiceProxy; otherwise a new proxy wraps the binder for cross-process
            // calls.
            IInterface iInterfaceQueryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
            proxy = iInterfaceQueryLocalInterface instanceof TelemetryServiceProxy ? (TelemetryServiceProxy) iInterfaceQueryLocalInterface : new TelemetryServiceProxy(iBinder);
        }
        return proxy;
    }

    @Override
    public final Feature[] getApiFeatures() {
        // This is the same feature array that ClientTelemetryClient.log marks as required, so the
        // client reports the features its calls declare.
        return zad.zab;
    }

    @Override
    protected final String getServiceDescriptor() {
        // Must match the descriptor queried in createServiceInterface, or the local-interface lookup never hits.
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    protected final boolean getUseDynamicLookup() {
        return true;
    }
}
