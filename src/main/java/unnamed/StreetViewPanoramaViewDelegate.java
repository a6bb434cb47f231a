/*
 * Binder contract for a view-hosted panorama, parallel to MapViewDelegate: initialize takes an
 * ObjectWrapper, StreetViewPanoramaOptions and a Bundle, and isReady reports readiness. Unlike
 * MapViewDelegate it has onStart but no onStop, onInflate, onLowMemory or onDetach.
 */
package unnamed;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.StreetViewPanoramaOptions;

public abstract interface StreetViewPanoramaViewDelegate extends IInterface
{
  /**
   * Takes two ObjectWrapper handles and a Bundle and returns the view as another ObjectWrapper.
   */
  public abstract ObjectWrapper onCreateView(ObjectWrapper paramObjectWrapper1, ObjectWrapper paramObjectWrapper2, Bundle paramBundle)
    throws RemoteException;

  public abstract StreetViewPanoramaDelegate getStreetViewPanoramaDelegate()
    throws RemoteException;

  public abstract void getStreetViewPanoramaAsync(StreetViewPanoramaReadyCallback paramCallback);

  public abstract void onCreate(Bundle paramBundle);

  public abstract void onDestroy();

  public abstract void onDestroyView();

  public abstract void onPause();

  public abstract void onResume();

  public abstract void onSaveInstanceState(Bundle paramBundle)
    throws RemoteException;

  public abstract void onStart();

  public abstract void initialize(ObjectWrapper paramObjectWrapper, StreetViewPanoramaOptions paramStreetViewPanoramaOptions, Bundle paramBundle);

  public abstract boolean isReady()
    throws RemoteException;
}
