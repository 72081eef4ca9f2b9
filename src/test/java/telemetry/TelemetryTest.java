/*
 * Exercises TelemetryServiceClient, TelemetryServiceProxy and TelemetryCallback on the Play
 * services client classes under Robolectric. A Binder subclass stands for the telemetry service
 * and records the transaction code, flags and TelemetryData it receives. One test checks how the
 * client turns a binder into an interface. The other binds a silent broker binder, calls
 * BaseGmsClient's private onPostInitHandler by reflection with the service binder, then sends data
 * through TelemetryCallback.
 */
package telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.lang.reflect.Method;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The telemetry client on the real Play services classes; Play services itself does not run here. */
@RunWith(RobolectricTestRunner.class)
public class TelemetryTest {

    /**
     * The interface token the proxy writes and the service checks; the first test also attaches a
     * local interface under it.
     */
    static final String SERVICE = "com.google.android.gms.common.internal.service.IClientTelemetryService";

    /** The telemetry service's side of the binder: records the one call it gets. */
    static class Service extends Binder {
        /**
         * code stays -1 until a transaction arrives.
         */
        int code = -1, flags;
        TelemetryData data;

        @Override
        public String getInterfaceDescriptor() {
            return SERVICE;
        }

        @Override
        protected boolean onTransact(int code, Parcel in, Parcel reply, int flags) {
            // enforceInterface reads the token the caller wrote first and throws SecurityException
            // when it is not SERVICE.
            in.enforceInterface(SERVICE);
            this.code = code;
            this.flags = flags;
            // Parcelable convention: an int 0 means null; otherwise the object follows and CREATOR
            // reads it.
            data = in.readInt() != 0 ? TelemetryData.CREATOR.createFromParcel(in) : null;
            // true marks the code as handled; nothing is written to reply, which a one-way call
            // does not wait for.
            return true;
        }
    }

    static TelemetryServiceClient client() {
        Application app = RuntimeEnvironment.getApplication();
        // No account, an empty scope set and map, and the app's package name where a client name
        // is asked; the logging options are the builder's defaults.
        return new TelemetryServiceClient(app, Looper.getMainLooper(), new ClientSettings(null, Collections.emptySet(), Collections.emptyMap(), 0, null, app.getPackageName(), app.getPackageName(), null),
                TelemetryLoggingOptions.builder().build(), new ConnectionCallbacks() {
                    // The callbacks do nothing; the tests read the client's state directly.
                    public void onConnected(Bundle hint) { }
                    public void onConnectionSuspended(int cause) { }
                }, (OnConnectionFailedListener) (ConnectionResult result) -> { });
    }

    @Test
    public void theClientWrapsARemoteBinderAndReusesALocalProxy() {
        TelemetryServiceClient client = client();
        Binder remote = new Binder();
        // A binder with no local interface is wrapped in a new proxy over that same binder.
        assertSame(remote, ((TelemetryServiceProxy) client.createServiceInterface(remote)).asBinder());

        Binder local = new Binder();
        TelemetryServiceProxy own = new TelemetryServiceProxy(local);
        // With a local interface attached under SERVICE, the client returns that object instead of
        // wrapping it; null gives null.
        local.attachInterface(own, SERVICE);
        assertSame(own, client.createServiceInterface(local));
        assertNull(client.createServiceInterface(null));
    }

    @Test
    public void theCallbackSendsTheDataThroughTheProxyAndCompletesItsTask() throws Exception {
        // Play services' broker (bound here, silent) answers a connecting client with the service's
        // binder through onPostInitHandler.
        TelemetryServiceClient client = client();
        Service service = new Service();
        // Binding to the Play services broker succeeds with a binder that never answers, so
        // connect waits for the broker's reply.
        shadowOf((Application) RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.google.android.gms", "Broker"), new Binder());
        client.connect(result -> { });
        // Runs the posted bind work on the main looper.
        ShadowLooper.idleMainLooper();
        Method postInit = BaseGmsClient.class.getDeclaredMethod("onPostInitHandler", int.class, IBinder.class, Bundle.class, int.class);
        postInit.setAccessible(true);
        // onPostInitHandler is private, so reflection calls it with SUCCESS and the service
        // binder, as a broker answer would.
        postInit.invoke(client, ConnectionResult.SUCCESS, service, null, 0);
        // The result is handled on the main looper; idling it leaves the client connected.
        ShadowLooper.idleMainLooper();
        assertTrue(client.isConnected());

        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        // accept sends the data through the connected proxy and completes the source.
        new TelemetryCallback(new TelemetryData(7, null)).accept(client, source);
        assertEquals(IBinder.FIRST_CALL_TRANSACTION, service.code);
        // Exactly the first call code, sent one-way.
        assertEquals(IBinder.FLAG_ONEWAY, service.flags);
        // zaa reads back the 7 given to the TelemetryData constructor.
        assertEquals(7, service.data.zaa());
        // The task succeeds without any reply from the service.
        assertTrue(source.getTask().isSuccessful());
    }
}
