/*
 * Binder contract for a fragment-hosted map: it hands out the MapDelegate directly or through a
 * MapReadyCallback, returns its view as an ObjectWrapper, and receives the fragment lifecycle
 * calls. Only the two getters and onSaveInstanceState declare RemoteException.
 */
package unnamed;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public abstract interface MapFragmentDelegate extends IInterface
{
  public abstract MapDelegate getMapDelegate()
    throws RemoteException;

  /**
   * Takes no inflater, container or Bundle, unlike MapViewDelegate.onCreateView.
   */
  public abstract ObjectWrapper onCreateView()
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
}
