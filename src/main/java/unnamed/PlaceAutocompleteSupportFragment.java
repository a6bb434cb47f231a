/*
 * Support-library version of the place-autocomplete fragment, with a search field, a search button
 * and a clear button. A tap on the search button or input calls launchAutocomplete, which builds
 * an intent from the bounds bias, filter and typed text and starts it for a result;
 * onActivityResult resets launching, gives the chosen place or error Status to the listener, and
 * writes the place text back into the input. The views exist only between onCreateView and
 * onDestroyView, so setHint and setText need a created view.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.maps.model.LatLngBounds;
import com.allara.teamwork.R;

public class PlaceAutocompleteSupportFragment extends Fragment
{
  private EditText searchInput;
  private View searchButton;
  private View clearButton;

  @Nullable
  private AutocompleteFilter filter;

  @Nullable
  private LatLngBounds boundsBias;

  @Nullable
  private PlaceSelectionListener listener;

  // Set while the autocomplete activity is being opened or shown
  boolean launching;

  private final void updateClearButton()
  {
    // Empty text gives 8 (hidden) and other text gives 0 (shown); called at view creation and
    // after every setText so the clear button tracks the input.
    this.clearButton.setVisibility(this.searchInput.getText().toString().isEmpty() ? 8 : 0);
  }

  final void launchAutocomplete()
  {
    int errorCode;
    try
    {
      Intent localIntent = new PlaceAutocomplete.IntentBuilder(2).setBoundsBias(this.boundsBias).setFilter(this.filter).setInitialQuery(this.searchInput.getText().toString()).setSource(1).build(getActivity());
      // Set only once build has succeeded, so a failed build leaves launching false and allows a
      // retry; set before startActivityForResult so SearchSupportClickListener drops repeated
      // taps.
      this.launching = true;
      startActivityForResult(localIntent, 30421);
      // -1 means the launch went ahead, so the error call below is skipped.
      errorCode = -1;
    }
    catch (com.google.android.gms.common.f localException)
    {
      // Each caught type yields an error code, f via a() and e via its field a, which is passed
      // with the activity and request code 30422 to the call below.
      errorCode = localException.a();
      Log.e("Places", "Could not open autocomplete activity", localException);
    }
    catch (com.google.android.gms.common.e localException)
    {
      errorCode = localException.a;
      Log.e("Places", "Could not open autocomplete activity", localException);
    }
    if (errorCode != -1)
      com.google.android.gms.common.d.a().b(getActivity(), errorCode, 30422);
  }

  @Override
  public void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    // Reset before the request-code check, for any result, so a later tap can launch again.
    this.launching = false;
    if (paramInt1 == 30421)
    {
      // -1 is Activity.RESULT_OK: the listener gets the place first, then setText fills the input
      // with its text and updates the clear button. Result code 2 brings a Status for onError;
      // other codes do nothing.
      if (paramInt2 == -1)
      {
        com.google.android.gms.location.places.g localPlace = PlaceAutocomplete.getPlace(getActivity(), paramIntent);
        if (this.listener != null)
          this.listener.onPlaceSelected(localPlace);
        setText(localPlace.g().toString());
      }
      else if (paramInt2 == 2)
      {
        Status localStatus = PlaceAutocomplete.getStatus(getActivity(), paramIntent);
        if (this.listener != null)
          this.listener.onError(localStatus);
      }
    }
    super.onActivityResult(paramInt1, paramInt2, paramIntent);
  }

  @Override
  public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
  {
    View localView = paramLayoutInflater.inflate(R.layout.place_autocomplete_fragment, paramViewGroup, false);
    this.searchButton = localView.findViewById(R.id.place_autocomplete_search_button);
    this.clearButton = localView.findViewById(R.id.place_autocomplete_clear_button);
    this.searchInput = ((EditText)localView.findViewById(R.id.place_autocomplete_search_input));
    SearchSupportClickListener localSearchSupportClickListener = new SearchSupportClickListener(this);
    this.searchButton.setOnClickListener(localSearchSupportClickListener);
    // The input shares the search button's listener, so tapping the field also opens autocomplete.
    this.searchInput.setOnClickListener(localSearchSupportClickListener);
    this.clearButton.setOnClickListener(new ClearSupportClickListener(this));
    updateClearButton();
    return localView;
  }

  @Override
  public void onDestroyView()
  {
    // Until the next onCreateView, setHint and setText must not be called, because these views are
    // gone.
    this.searchButton = null;
    this.clearButton = null;
    this.searchInput = null;
    super.onDestroyView();
  }

  /**
   * Stored only; null is allowed and the value is read at the next launchAutocomplete, so it
   * affects later launches only.
   */
  public void setBoundsBias(@Nullable LatLngBounds paramLatLngBounds)
  {
    this.boundsBias = paramLatLngBounds;
  }

  public void setFilter(@Nullable AutocompleteFilter paramAutocompleteFilter)
  {
    this.filter = paramAutocompleteFilter;
  }

  public void setHint(CharSequence paramCharSequence)
  {
    this.searchInput.setHint(paramCharSequence);
    this.searchButton.setContentDescription(paramCharSequence);
  }

  public void setOnPlaceSelectedListener(PlaceSelectionListener paramPlaceSelectionListener)
  {
    // Null is allowed; without a listener a chosen place only appears as the input text.
    this.listener = paramPlaceSelectionListener;
  }

  public void setText(CharSequence paramCharSequence)
  {
    this.searchInput.setText(paramCharSequence);
    updateClearButton();
  }
}
