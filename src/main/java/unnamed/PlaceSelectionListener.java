/*
 * Result callback for the autocomplete fragments: one method for a chosen place, one for an error
 * Status.
 */
package unnamed;

import com.google.android.gms.common.api.Status;

public abstract interface PlaceSelectionListener
{
  public abstract void onError(Status paramStatus);

  public abstract void onPlaceSelected(com.google.android.gms.location.places.g paramPlace);
}
