/*
 * Click handler that empties the fragment's search text; setText then hides the clear button
 * because the input is empty.
 */
package unnamed;

import android.view.View;

final class ClearClickListener
  implements View.OnClickListener
{
  private PlaceAutocompleteFragment fragment;

  ClearClickListener(PlaceAutocompleteFragment paramPlaceAutocompleteFragment)
  {
    this.fragment = paramPlaceAutocompleteFragment;
  }

  @Override
  public final void onClick(View paramView)
  {
    this.fragment.setText("");
  }
}
