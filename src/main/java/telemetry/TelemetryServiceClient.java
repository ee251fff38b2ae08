/*
 * Connects to a remote client-telemetry service. The base class binds using the start action and
 * service descriptor returned here and passes the options as a Bundle from getExtras. asInterface
 * turns the received binder into a TelemetryService: it reuses a local interface when one is
 * registered under the descriptor, and otherwise wraps the binder.
 */
package telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import app.api.ConnectionCallbacks;
import app.api.ResultListener;
import app.keys.Feature;

import features.TelemetryFeatures;

import serviceclient.BaseServiceClient;
import serviceclient.ClientSettings;
import serviceclient.TelemetryOptions;

public final class TelemetryServiceClient extends BaseServiceClient {

  private final TelemetryOptions data;

  public TelemetryServiceClient(Context context, Looper look, ClientSettings settings, TelemetryOptions options, ConnectionCallbacks connectionCallbacks, ResultListener connectionFailedListener) {
    super(context, look, 270, settings, connectionCallbacks, connectionFailedListener);
    this.data = options;
  }

  @Override
  protected final Bundle getExtras() {
    return data.toBundle();
  }

  @Override
  protected final String getServiceDescriptor() {
    return "com.google.android.gms.common.internal.service.IClientTelemetryService";
  }

  @Override
  protected final String getStartAction() {
    return "com.google.android.gms.common.telemetry.service.START";
  }

  @Override
  protected final boolean supportsBinding() {
    return true;
  }

  @Override
  public final int getMinApkVersion() {
    return 203400000;
  }

  @Override
  protected final IInterface asInterface(IBinder iBinder) {
    // A null binder yields no interface.
    if (iBinder == null) {
      return null;
    }

    // queryLocalInterface returns an object only when the binder lives in this process; otherwise
    // the binder is wrapped in a new TelemetryService proxy.
    IInterface iinterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
    if (iinterface instanceof TelemetryService) {
      return (TelemetryService) iinterface;
    }

    return new TelemetryService(iBinder);
  }

  @Override
  public final Feature[] getRequiredFeatures() {
    return TelemetryFeatures.ALL;
  }
}
