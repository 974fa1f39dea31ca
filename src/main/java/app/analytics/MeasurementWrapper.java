/*
 * Thin pass-through over the zzds service given at construction: each public method forwards its
 * arguments to one of the service's zza or zzb overloads and returns what that call returns, so
 * the behavior lives entirely in the service. The only added value is the fixed true flag in
 * setUserProperty.
 */
package app.analytics;

import app.events.EventCallback;

import android.os.Bundle;

import com.google.android.gms.internal.measurement.zzds;

import java.util.List;
import java.util.Map;

public class MeasurementWrapper {
  private final zzds service;

  public MeasurementWrapper(zzds service) {
    this.service = service;
  }

  public void logEvent(String origin, String name, Bundle params) {
    this.service.zza(origin, name, params);
  }

  public List getConditionalUserProperties(String origin, String name) {
    return this.service.zza(origin, name);
  }

  public int getMaxUserProperties(String origin) {
    return this.service.zza(origin);
  }

  public Map getUserProperties(String origin, String name, boolean includeInternal) {
    return this.service.zza(origin, name, includeInternal);
  }

  public void logEventRaw(String origin, String name, Bundle params) {
    this.service.zzb(origin, name, params);
  }

  public void registerListener(MeasurementListener listener) {
    this.service.zza(listener);
  }

  public void setDefaultEventParameters(Bundle bundle) {
    this.service.zza(bundle);
  }

  public void setUserProperty(String origin, String name, Object value) {
    // Always passes true as the fourth argument, so callers of this wrapper cannot choose another
    // value for that flag.
    this.service.zza(origin, name, value, true);
  }

  /**
   * Declares no members of its own; it only gives callers an EventCallback type they can hand to
   * registerListener.
   */
  public interface MeasurementListener extends EventCallback {}
}
