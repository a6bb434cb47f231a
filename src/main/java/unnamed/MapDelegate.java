/*
 * Binder contract for one map instance: it reads camera, zoom limits, map type, location and
 * feature flags, moves the camera from ObjectWrapper updates, takes host lifecycle calls,
 * registers one listener per event kind, and adds shapes and overlays, each returning its own
 * delegate. Every method that returns a value, plus onSaveInstanceState, declares RemoteException;
 * no other method does.
 */
package unnamed;

import android.location.Location;
import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public abstract interface MapDelegate extends IInterface
{
  public abstract CameraPosition getCameraPosition()
    throws RemoteException;

  public abstract float getMaxZoomLevel()
    throws RemoteException;

  public abstract float getMinZoomLevel()
    throws RemoteException;

  public abstract int getMapType()
    throws RemoteException;

  public abstract Location getMyLocation()
    throws RemoteException;

  /**
   * These three hand back further delegates instead of plain values; ProjectionDelegate converts
   * between LatLng and ObjectWrapper screen points, and UiSettingsDelegate reads and toggles
   * controls and gestures.
   */
  public abstract IndoorBuildingDelegate getFocusedBuilding()
    throws RemoteException;

  public abstract ProjectionDelegate getProjectionDelegate()
    throws RemoteException;

  public abstract UiSettingsDelegate getUiSettingsDelegate()
    throws RemoteException;

  public abstract boolean isBuildingsEnabled()
    throws RemoteException;

  public abstract boolean isIndoorEnabled()
    throws RemoteException;

  public abstract boolean isMyLocationEnabled()
    throws RemoteException;

  public abstract boolean isTrafficEnabled()
    throws RemoteException;

  public abstract boolean isMapLoaded()
    throws RemoteException;

  /**
   * Unlike the other setters, setIndoorEnabled and setMapStyle return a boolean to the caller and
   * can throw RemoteException.
   */
  public abstract boolean setIndoorEnabled(boolean paramBoolean)
    throws RemoteException;

  public abstract boolean setMapStyle(com.google.android.gms.maps.model.p paramStyleOptions)
    throws RemoteException;

  public abstract void clear();

  /**
   * The camera methods take the same ObjectWrapper type that CameraUpdateFactoryDelegate returns;
   * the callback variants add a CancelableCallback, and the last one also an int between the
   * update and the callback.
   */
  public abstract void moveCamera(ObjectWrapper paramObjectWrapper);

  public abstract void animateCamera(ObjectWrapper paramObjectWrapper);

  public abstract void animateCameraWithCallback(ObjectWrapper paramObjectWrapper, CancelableCallback paramCallback);

  public abstract void animateCameraWithDurationAndCallback(ObjectWrapper paramObjectWrapper, int paramInt, CancelableCallback paramCallback);

  /**
   * Lifecycle calls carry only a Bundle or nothing; onCreate and onSaveInstanceState take a
   * Bundle, and onEnterAmbient below takes one too.
   */
  public abstract void onCreate(Bundle paramBundle);

  public abstract void onPause();

  public abstract void onResume();

  public abstract void onDestroy();

  public abstract void onLowMemory();

  public abstract void onStart();

  public abstract void onStop();

  public abstract void onSaveInstanceState(Bundle paramBundle)
    throws RemoteException;

  public abstract void setContentDescription(String paramString);

  public abstract void setTrafficEnabled(boolean paramBoolean);

  /**
   * The LocationSourceDelegate passed here has a Stub that handles transaction code 1 by
   * activating with a listener and code 2 by deactivating.
   */
  public abstract void setLocationSource(LocationSourceDelegate paramLocationSourceDelegate);

  public abstract void setMapType(int paramInt);

  public abstract void setMyLocationEnabled(boolean paramBoolean);

  public abstract void setPadding(int paramInt1, int paramInt2, int paramInt3, int paramInt4);

  public abstract void setBuildingsEnabled(boolean paramBoolean);

  public abstract void setWatermarkEnabled(boolean paramBoolean);

  /**
   * The min and max preferences are set separately with one float each; resetMinMaxZoomPreference
   * takes no argument.
   */
  public abstract void setMinZoomPreference(float paramFloat);

  public abstract void setMaxZoomPreference(float paramFloat);

  public abstract void resetMinMaxZoomPreference();

  /**
   * Takes a LatLngBounds, the same type the bounds camera updates are built from.
   */
  public abstract void setLatLngBoundsForCameraTarget(LatLngBounds paramLatLngBounds);

  public abstract void onEnterAmbient(Bundle paramBundle);

  public abstract void onExitAmbient();

  public abstract void stopAnimation();

  /**
   * Each listener setter takes one callback interface for one event kind; calling a setter again
   * passes a new listener for that same event kind.
   */
  public abstract void setOnCameraChangeListener(CameraChangeListener paramListener);

  public abstract void setOnCameraMoveStartedListener(CameraMoveStartedListener paramListener);

  public abstract void setOnCameraMoveListener(CameraMoveListener paramListener);

  public abstract void setOnCameraMoveCanceledListener(CameraMoveCanceledListener paramListener);

  public abstract void setOnCameraIdleListener(CameraIdleListener paramListener);

  public abstract void setOnMapClickListener(MapClickListener paramListener);

  /**
   * Takes a MapReadyCallback, the same type that MapFragmentDelegate and MapViewDelegate accept in
   * getMapAsync.
   */
  public abstract void setOnMapReadyCallback(MapReadyCallback paramCallback);

  public abstract void setOnMarkerClickListener(MarkerClickListener paramListener);

  public abstract void setOnMarkerDragListener(MarkerDragListener paramListener);

  public abstract void setOnInfoWindowClickListener(InfoWindowClickListener paramListener);

  public abstract void setOnInfoWindowCloseListener(InfoWindowCloseListener paramListener);

  public abstract void setOnPoiClickListener(PoiClickListener paramListener);

  public abstract void setOnGroundOverlayClickListener(GroundOverlayClickListener paramListener);

  public abstract void setOnCircleClickListener(CircleClickListener paramListener);

  public abstract void setOnPolylineClickListener(PolylineClickListener paramListener);

  public abstract void setOnPolygonClickListener(PolygonClickListener paramListener);

  /**
   * The only listener setter with a second argument: an ObjectWrapper passed alongside the polygon
   * click listener.
   */
  public abstract void setOnPolygonClickListenerWithView(PolygonClickListener paramListener, ObjectWrapper paramObjectWrapper);

  public abstract void setOnMyLocationButtonClickListener(MyLocationButtonClickListener paramListener);

  public abstract void setOnMyLocationClickListener(MyLocationClickListener paramListener);

  public abstract void setOnIndoorStateChangeListener(IndoorStateChangeListener paramListener);

  public abstract void setOnMyLocationChangeListener(MyLocationChangeListener paramListener);

  public abstract void setOnStyleLoadedListener(StyleLoadedListener paramListener);

  public abstract void setOnMapLoadedListener(MapLoadedListener paramListener);

  public abstract void setOnIndoorBuildingListener(IndoorBuildingListener paramListener);

  public abstract void setOnFeatureClickListener(FeatureClickListener paramListener);

  public abstract void setOnMapTapListener(MapTapListener paramListener);

  /**
   * Each adder takes an options object and returns a delegate for the added item: circle, marker,
   * polygon, polyline, tile overlay or ground overlay.
   */
  public abstract CircleDelegate addCircle(com.google.android.gms.maps.model.f paramCircleOptions)
    throws RemoteException;

  public abstract MarkerDelegate addMarker(com.google.android.gms.maps.model.x paramMarkerOptions)
    throws RemoteException;

  public abstract PolygonDelegate addPolygon(com.google.android.gms.maps.model.l paramPolygonOptions)
    throws RemoteException;

  public abstract PolylineDelegate addPolyline(com.google.android.gms.maps.model.r paramPolylineOptions)
    throws RemoteException;

  public abstract TileOverlayDelegate addTileOverlay(com.google.android.gms.maps.model.v paramTileOverlayOptions)
    throws RemoteException;

  public abstract GroundOverlayDelegate addGroundOverlay(com.google.android.gms.maps.model.ag paramGroundOverlayOptions)
    throws RemoteException;
}
