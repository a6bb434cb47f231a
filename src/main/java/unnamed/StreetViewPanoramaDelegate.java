/*
 * Binder contract for a street-level panorama: it reads the panorama camera, orientation and
 * gesture and label flags, moves by animateTo or by position, radius or id, registers four event
 * listeners, and converts locations to and from ObjectWrapper handles. Every method that returns a
 * value declares RemoteException; no void method does.
 */
package unnamed;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;

public abstract interface StreetViewPanoramaDelegate extends IInterface
{
  public abstract StreetViewPanoramaCamera getPanoramaCamera()
    throws RemoteException;

  public abstract boolean isPanningGesturesEnabled()
    throws RemoteException;

  public abstract boolean isStreetNamesEnabled()
    throws RemoteException;

  public abstract boolean isUserNavigationEnabled()
    throws RemoteException;

  public abstract boolean isZoomGesturesEnabled()
    throws RemoteException;

  public abstract com.google.android.gms.maps.model.ac getStreetViewPanoramaOrientation()
    throws RemoteException;

  /**
   * getPanoramaLocation and wrapPanoramaLocation go in opposite directions: one takes an
   * ObjectWrapper and returns an ad, the other takes an ad and returns an ObjectWrapper.
   */
  public abstract com.google.android.gms.maps.model.ad getPanoramaLocation(ObjectWrapper paramObjectWrapper)
    throws RemoteException;

  /**
   * animateTo pairs a target StreetViewPanoramaCamera with a long value and returns nothing, so it
   * cannot report a RemoteException.
   */
  public abstract void animateTo(StreetViewPanoramaCamera paramStreetViewPanoramaCamera, long paramLong);

  /**
   * One listener setter per event kind: camera change, panorama change, click and long click.
   */
  public abstract void setOnStreetViewPanoramaCameraChangeListener(StreetViewPanoramaCameraChangeListener paramListener);

  public abstract void setOnStreetViewPanoramaChangeListener(StreetViewPanoramaChangeListener paramListener);

  public abstract void setOnStreetViewPanoramaClickListener(StreetViewPanoramaClickListener paramListener);

  public abstract void setOnStreetViewPanoramaLongClickListener(StreetViewPanoramaLongClickListener paramListener);

  public abstract ObjectWrapper wrapPanoramaLocation(com.google.android.gms.maps.model.ad paramLocation)
    throws RemoteException;

  /**
   * Each boolean setter has a matching query above: panning, street names, user navigation and
   * zoom gestures.
   */
  public abstract void setPanningGesturesEnabled(boolean paramBoolean);

  /**
   * The panorama can be placed by an id string, by a LatLng, or by a LatLng with an int.
   */
  public abstract void setPanoramaId(String paramString);

  public abstract void setPosition(LatLng paramLatLng);

  public abstract void setPositionWithRadius(LatLng paramLatLng, int paramInt);

  public abstract void setStreetNamesEnabled(boolean paramBoolean);

  public abstract void setUserNavigationEnabled(boolean paramBoolean);

  public abstract void setZoomGesturesEnabled(boolean paramBoolean);
}
