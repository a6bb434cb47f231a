/*
 * Clear-button handler for the support-library fragment: setting empty text makes
 * updateClearButton see an empty input and hide the button.
 */
package unnamed;

import android.view.View;

final class ClearSupportClickListener
  implements View.OnClickListener
{
  private PlaceAutocompleteSupportFragment fragment;

  ClearSupportClickListener(PlaceAutocompleteSupportFragment paramPlaceAutocompleteSupportFragment)
  {
    this.fragment = paramPlaceAutocompleteSupportFragment;
  }

  @Override
  public final void onClick(View paramView)
  {
    this.fragment.setText("");
  }
}
