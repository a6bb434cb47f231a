/*
 * Single-method callback interface extending BaseDelegate; its only method is onMapReady.
 */
package unnamed;

public abstract interface OnMapReadyDelegate extends BaseDelegate
{
  public abstract void onMapReady(com.google.android.gms.maps.g paramMap);
}
