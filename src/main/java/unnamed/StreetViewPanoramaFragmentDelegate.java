/*
 * Binder contract for a fragment-hosted panorama, parallel to MapFragmentDelegate: it hands out
 * the StreetViewPanoramaDelegate directly or through a ready callback, returns its view as an
 * ObjectWrapper, and takes lifecycle calls, but it has no onStart, onStop, onInflate or
 * onLowMemory.
 */
package unnamed;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public abstract interface StreetViewPanoramaFragmentDelegate extends IInterface
{
  public abstract StreetViewPanoramaDelegate getStreetViewPanoramaDelegate()
    throws RemoteException;

  public abstract ObjectWrapper onCreateView()
    throws RemoteException;

  public abstract void getStreetViewPanoramaAsync(StreetViewPanoramaReadyCallback paramCallback);

  public abstract void onCreate(Bundle paramBundle);

  public abstract void onDestroy();

  public abstract void onDestroyView();

  public abstract void onPause();

  public abstract void onResume();

  public abstract void onSaveInstanceState(Bundle paramBundle)
    throws RemoteException;
}
