package telemetry;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.internal.TelemetryData;

/**
 * Proxy of the remote client telemetry service that TelemetryServiceClient binds.
 */
public final class TelemetryServiceProxy implements IInterface {
    /**
     * The binder the service was bound with; every call goes through it.
     */
    private final IBinder remote;

    public TelemetryServiceProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    /**
     * One-way call of the service's first method: the interface token, then the data (a 1 before it,
     * or a lone 0 for null); nothing is answered.
     */
    public void sendTelemetry(TelemetryData data) throws RemoteException {
        Parcel parcel = Parcel.obtain();
        try {
            // The remote side reads this token first, so it must stay the first thing written.
            parcel.writeInterfaceToken("com.google.android.gms.common.internal.service.IClientTelemetryService");
            if (data == null) {
                parcel.writeInt(0);
            } else {
                parcel.writeInt(1);
                data.writeToParcel(parcel, 0);
            }
            // FLAG_ONEWAY with no reply parcel returns without waiting, so failures inside the
            // service are never seen here.
            remote.transact(IBinder.FIRST_CALL_TRANSACTION, parcel, null, IBinder.FLAG_ONEWAY);
        } finally {
            // Recycled in finally, so the parcel goes back to the pool even when transact throws.
            parcel.recycle();
        }
    }
}
