/*
 * Binder contract whose methods each build one camera change and return it as an opaque
 * ObjectWrapper, the same type that MapDelegate's moveCamera and animateCamera accept. Every
 * method here declares RemoteException.
 */
package unnamed;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public abstract interface CameraUpdateFactoryDelegate extends IInterface
{
  public abstract ObjectWrapper newCameraPosition(CameraPosition paramCameraPosition)
    throws RemoteException;

  public abstract ObjectWrapper newLatLng(LatLng paramLatLng)
    throws RemoteException;

  /**
   * The bounds variants take extra ints beyond the LatLngBounds; the WithSize form takes three of
   * them.
   */
  public abstract ObjectWrapper newLatLngBounds(LatLngBounds paramLatLngBounds, int paramInt)
    throws RemoteException;

  public abstract ObjectWrapper newLatLngBoundsWithSize(LatLngBounds paramLatLngBounds, int paramInt1, int paramInt2, int paramInt3)
    throws RemoteException;

  public abstract ObjectWrapper newLatLngZoom(LatLng paramLatLng, float paramFloat)
    throws RemoteException;

  /**
   * newZoomIn and newZoomOut take no arguments, while zoomBy, zoomTo and zoomByAt take a float,
   * and zoomByAt also takes an int pair.
   */
  public abstract ObjectWrapper newZoomIn()
    throws RemoteException;

  public abstract ObjectWrapper newZoomOut()
    throws RemoteException;

  public abstract ObjectWrapper scrollBy(float paramFloat1, float paramFloat2)
    throws RemoteException;

  public abstract ObjectWrapper zoomBy(float paramFloat)
    throws RemoteException;

  public abstract ObjectWrapper zoomByAt(float paramFloat, int paramInt1, int paramInt2)
    throws RemoteException;

  public abstract ObjectWrapper zoomTo(float paramFloat)
    throws RemoteException;
}
