/*
 * Search-click handler for the support fragment: it calls launchAutocomplete only while launching
 * is false, so repeated taps during a launch are dropped.
 */
package unnamed;

import android.view.View;

final class SearchSupportClickListener
  implements View.OnClickListener
{
  private PlaceAutocompleteSupportFragment fragment;

  SearchSupportClickListener(PlaceAutocompleteSupportFragment paramPlaceAutocompleteSupportFragment)
  {
    this.fragment = paramPlaceAutocompleteSupportFragment;
  }

  @Override
  public final void onClick(View paramView)
  {
    if (!this.fragment.launching)
      this.fragment.launchAutocomplete();
  }
}
