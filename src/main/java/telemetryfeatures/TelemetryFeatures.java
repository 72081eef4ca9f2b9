package telemetryfeatures;

import com.google.android.gms.common.Feature;

/**
 * The feature the client telemetry service offers; the client declares it and each call needs it.
 */
public final class TelemetryFeatures {
    public static final Feature[] apiFeatures = {new Feature("CLIENT_TELEMETRY", 1L)};
    public static final Feature[] callFeatures = apiFeatures;
}
