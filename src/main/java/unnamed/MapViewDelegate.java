/*
 * Binder contract for a view-hosted map: like MapFragmentDelegate it exposes the MapDelegate and
 * the lifecycle calls, and it adds initialize with an ObjectWrapper, GoogleMapOptions and a
 * Bundle, plus onDetach and isReady. getMapDelegate, onCreateView, onSaveInstanceState and isReady
 * are the methods that declare RemoteException.
 */
package unnamed;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.GoogleMapOptions;

public abstract interface MapViewDelegate extends IInterface
{
  public abstract MapDelegate getMapDelegate()
    throws RemoteException;

  /**
   * Takes two ObjectWrapper handles and a saved-state Bundle and returns the view as another
   * ObjectWrapper.
   */
  public abstract ObjectWrapper onCreateView(ObjectWrapper paramObjectWrapper1, ObjectWrapper paramObjectWrapper2, Bundle paramBundle)
    throws RemoteException;

  public abstract void getMapAsync(MapReadyCallback paramCallback);

  public abstract void onCreate(Bundle paramBundle);

  public abstract void onDestroy();

  public abstract void onDestroyView();

  public abstract void onInflate(Bundle paramBundle);

  public abstract void onLowMemory();

  public abstract void onPause();

  public abstract void onResume();

  public abstract void onSaveInstanceState(Bundle paramBundle)
    throws RemoteException;

  public abstract void onStart();

  public abstract void onStop();

  public abstract void initialize(ObjectWrapper paramObjectWrapper, GoogleMapOptions paramGoogleMapOptions, Bundle paramBundle);

  public abstract void onDetach();

  public abstract boolean isReady()
    throws RemoteException;
}
