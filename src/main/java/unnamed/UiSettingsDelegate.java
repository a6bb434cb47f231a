/*
 * Binder contract for turning map controls and gestures on and off, as returned by
 * MapDelegate.getUiSettingsDelegate. Each of the nine queries has a setter of the same name; the
 * queries declare RemoteException and the setters do not.
 */
package unnamed;

import android.os.IInterface;
import android.os.RemoteException;

public abstract interface UiSettingsDelegate extends IInterface
{
  public abstract boolean isCompassEnabled()
    throws RemoteException;

  public abstract boolean isIndoorLevelPickerEnabled()
    throws RemoteException;

  public abstract boolean isMyLocationButtonEnabled()
    throws RemoteException;

  public abstract boolean isRotateGesturesEnabled()
    throws RemoteException;

  public abstract boolean isScrollGesturesEnabled()
    throws RemoteException;

  public abstract boolean isScrollGesturesEnabledDuringRotateOrZoom()
    throws RemoteException;

  public abstract boolean isTiltGesturesEnabled()
    throws RemoteException;

  public abstract boolean isZoomControlsEnabled()
    throws RemoteException;

  public abstract boolean isZoomGesturesEnabled()
    throws RemoteException;

  /**
   * The one setter with no matching query, so the combined state can only be read back through the
   * individual gesture queries.
   */
  public abstract void setAllGesturesEnabled(boolean paramBoolean);

  public abstract void setCompassEnabled(boolean paramBoolean);

  public abstract void setIndoorLevelPickerEnabled(boolean paramBoolean);

  public abstract void setMyLocationButtonEnabled(boolean paramBoolean);

  public abstract void setRotateGesturesEnabled(boolean paramBoolean);

  public abstract void setScrollGesturesEnabled(boolean paramBoolean);

  public abstract void setScrollGesturesEnabledDuringRotateOrZoom(boolean paramBoolean);

  public abstract void setTiltGesturesEnabled(boolean paramBoolean);

  public abstract void setZoomControlsEnabled(boolean paramBoolean);

  public abstract void setZoomGesturesEnabled(boolean paramBoolean);
}
