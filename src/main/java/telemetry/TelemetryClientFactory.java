/*
 * Creates the TelemetryServiceClient behind TelemetryClient's API. apiOptions arrives untyped and
 * must be a TelemetryOptions, or the cast throws ClassCastException.
 */
package telemetry;

import android.content.Context;
import android.os.Looper;

import app.api.ConnectionCallbacks;
import app.api.ResultListener;

import serviceapi.ServiceApi;

import serviceclient.ClientSettings;
import serviceclient.TelemetryOptions;

final class TelemetryClientFactory extends ServiceApi.ClientBuilder {

  TelemetryClientFactory() {
  }

  @Override
  public final ServiceApi.Client createClient(Context context, Looper looper, ClientSettings clientSettings, Object apiOptions, ConnectionCallbacks connectionCallbacks, ResultListener resultListener) {
    TelemetryOptions telemetryOptions = (TelemetryOptions) apiOptions;
    return new TelemetryServiceClient(context, looper, clientSettings, telemetryOptions, connectionCallbacks, resultListener);
  }
}
