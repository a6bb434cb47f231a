/*
 * Binder interface for a source that is started with a change listener and stopped again, plus a
 * Stub that decodes incoming transactions and calls those two methods on the local implementation.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface LocationSourceDelegate extends IInterface
{
  public abstract void activate(LocationChangeListener paramListener);

  public abstract void deactivate();

  public static abstract class LocationSourceDelegateStub extends com.google.android.gms.internal.io
    implements LocationSourceDelegate
  {
    public LocationSourceDelegateStub()
    {
      attachInterface(this, "com.google.android.gms.maps.internal.ILocationSourceDelegate");
    }

    @Override
    public boolean onTransact(int paramInt1, Parcel paramParcel1, Parcel paramParcel2, int paramInt2)
      throws RemoteException
    {
      // When the inherited a() reports the code as handled the call ends here; otherwise code 1
      // reads a listener and activates, code 2 deactivates, and any other code returns false.
      if (a(paramInt1, paramParcel1, paramParcel2, paramInt2))
        return true;
      switch (paramInt1)
      {
      default:
        return false;
      case 1:
        IBinder localIBinder = paramParcel1.readStrongBinder();
        LocationChangeListener localListener = null;
        if (localIBinder != null)
        {
          // A binder from the same process yields the local listener object directly; a remote one
          // is wrapped in LocationChangeListenerProxy. A null binder passes null to activate.
          IInterface localIInterface = localIBinder.queryLocalInterface("com.google.android.gms.maps.internal.IOnLocationChangeListener");
          if ((localIInterface instanceof LocationChangeListener))
            localListener = (LocationChangeListener)localIInterface;
          else
            localListener = new LocationChangeListenerProxy(localIBinder);
        }
        activate(localListener);
        paramParcel2.writeNoException();
        return true;
      case 2:
      }
      // Reached only for code 2, because case 2 is empty and falls out of the switch, while
      // default and case 1 return earlier.
      deactivate();
      paramParcel2.writeNoException();
      return true;
    }
  }
}
