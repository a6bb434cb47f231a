/*
 * Click handler for the search button and input that starts autocomplete only while the fragment's
 * launching flag is false, so repeated taps open one activity.
 */
package unnamed;

import android.view.View;

final class SearchClickListener
  implements View.OnClickListener
{
  private PlaceAutocompleteFragment fragment;

  SearchClickListener(PlaceAutocompleteFragment paramPlaceAutocompleteFragment)
  {
    this.fragment = paramPlaceAutocompleteFragment;
  }

  @Override
  public final void onClick(View paramView)
  {
    if (!this.fragment.launching)
      this.fragment.launchAutocomplete();
  }
}
