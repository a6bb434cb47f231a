/*
 * Binder contract that converts between LatLng coordinates and screen points carried as
 * ObjectWrapper handles, and also returns the visible region; every method declares
 * RemoteException.
 */
package unnamed;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

public abstract interface ProjectionDelegate extends IInterface
{
  public abstract LatLng fromScreenLocation(ObjectWrapper paramObjectWrapper)
    throws RemoteException;

  public abstract com.google.android.gms.maps.model.aj getVisibleRegion()
    throws RemoteException;

  public abstract ObjectWrapper toScreenLocation(LatLng paramLatLng)
    throws RemoteException;
}
