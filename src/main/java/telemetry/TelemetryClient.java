/*
 * Sends telemetry records to a bound service. The static API joins TelemetryClientFactory and
 * CLIENT_KEY, so the base client creates a TelemetryServiceClient when it connects. sendTelemetry
 * wraps one record in a TaskApiCall that declares the LOGGING feature and runs
 * TelemetryRequestCallback against the connected client. It returns the Task that this callback
 * completes.
 */
package telemetry;

import android.content.Context;

import com.google.android.gms.common.api.internal.TaskApiCall;

import features.TelemetryFeatures;

import serviceapi.ServiceApi;
import serviceapi.ServiceApiClient;

import serviceclient.ClientInterface;
import serviceclient.TelemetryOptions;
import serviceclient.TelemetryRequest;

import tasks.Task;

public final class TelemetryClient extends ServiceApiClient<TelemetryOptions> implements ClientInterface {

  public static final int FLAGS = 0;

  private static final ServiceApi.ClientKey<TelemetryServiceClient> CLIENT_KEY = new ServiceApi.ClientKey<>();

  private static final ServiceApi.ClientBuilder<TelemetryServiceClient, TelemetryOptions> CLIENT_FACTORY = new TelemetryClientFactory();

  private static final ServiceApi<TelemetryOptions> API = new ServiceApi<>("ClientTelemetry.API", CLIENT_FACTORY, CLIENT_KEY);

  public TelemetryClient(Context context, TelemetryOptions telemetryOptions) {
    // Uses default settings, so no per-instance settings are passed to the base client.
    super(context, API, telemetryOptions, ServiceApiClient.Settings.DEFAULT);
  }

  @Override
  public final Task<Void> sendTelemetry(TelemetryRequest record) {
    TaskApiCall.Builder builder = TaskApiCall.builder();
    builder.setFeatures(TelemetryFeatures.LOGGING);
    builder.setAutoResolveMissingFeatures(false);
    builder.run(new TelemetryRequestCallback(record));
    return submitTask(builder.build());
  }
}
