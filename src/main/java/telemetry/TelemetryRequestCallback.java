/*
 * Carries one request into a connected call. accept receives the service client and the task
 * source, logs the request through the client's TelemetryService, then completes the task with a
 * null result.
 */
package telemetry;

import app.api.ResultAcceptor;

import serviceclient.TelemetryRequest;

import tasks.TaskSource;

public final class TelemetryRequestCallback implements ResultAcceptor {

  public final TelemetryRequest request;

  public TelemetryRequestCallback(TelemetryRequest request) {
    this.request = request;
  }

  @Override
  public final void accept(Object obj, Object obj2) {
    TelemetryRequest telemetryRequest = this.request;
    TelemetryServiceClient telemetryServiceClient = (TelemetryServiceClient) obj;
    TaskSource taskSource = (TaskSource) obj2;
    int flags = TelemetryClient.FLAGS;
    ((TelemetryService) telemetryServiceClient.getService()).logTelemetry(telemetryRequest);
    // Reached only after logTelemetry returns; if that call throws, the task is not completed
    // here.
    taskSource.setResult(null);
  }
}
