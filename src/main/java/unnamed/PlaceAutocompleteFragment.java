/*
 * Platform Fragment with a search field and search and clear buttons that opens a
 * place-autocomplete activity and reports its outcome. A click on the search button or on the
 * input calls launchAutocomplete, which builds an intent from the stored bounds bias, filter and
 * current text and starts it for a result; onActivityResult clears launching, hands a chosen place
 * or an error Status to the listener, and writes the place's text back. The three view fields are
 * set only between onCreateView and onDestroyView, so setHint and setText need the view to exist.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.maps.model.LatLngBounds;
import com.allara.teamwork.R;

@TargetApi(12)
public class PlaceAutocompleteFragment extends Fragment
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
    // Empty text gives 8 (hidden) and any other text gives 0 (shown); this runs at view creation
    // and after every setText, so the button matches the text.
    this.clearButton.setVisibility(this.searchInput.getText().toString().isEmpty() ? 8 : 0);
  }

  final void launchAutocomplete()
  {
    int errorCode;
    try
    {
      Intent localIntent = new PlaceAutocomplete.IntentBuilder(2).setBoundsBias(this.boundsBias).setFilter(this.filter).setInitialQuery(this.searchInput.getText().toString()).setSource(1).build(getActivity());
      // Set only after build succeeds, so a failed build leaves launching false and the next click
      // can retry; it is set before the activity starts, so SearchClickListener ignores further
      // taps.
      this.launching = true;
      startActivityForResult(localIntent, 30421);
      // -1 marks success, so the error call below is skipped.
      errorCode = -1;
    }
    catch (com.google.android.gms.common.f localException)
    {
      // Either caught type supplies an error code, f through a() and e through its field a, which
      // then reaches the call below together with request code 30422.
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
    // Cleared for any request code, before the check below, so the search click works again after
    // any result comes back.
    this.launching = false;
    if (paramInt1 == 30421)
    {
      // -1 is Activity.RESULT_OK: the chosen place goes to the listener first, then setText writes
      // its text into the input and refreshes the clear button. Result code 2 instead carries a
      // Status for onError; other codes change nothing here.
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
    SearchClickListener localSearchClickListener = new SearchClickListener(this);
    this.searchButton.setOnClickListener(localSearchClickListener);
    // Tapping the input itself also opens autocomplete, since it shares the search button's
    // listener.
    this.searchInput.setOnClickListener(localSearchClickListener);
    this.clearButton.setOnClickListener(new ClearClickListener(this));
    updateClearButton();
    return localView;
  }

  @Override
  public void onDestroyView()
  {
    // After this, setHint and setText must not be called until the next onCreateView sets the
    // views again.
    this.searchButton = null;
    this.clearButton = null;
    this.searchInput = null;
    super.onDestroyView();
  }

  /**
   * Only stored, and null is allowed; it is read at the next launchAutocomplete, so a change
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
    // A null listener is allowed; a chosen place then only shows up as the input text.
    this.listener = paramPlaceSelectionListener;
  }

  public void setText(CharSequence paramCharSequence)
  {
    this.searchInput.setText(paramCharSequence);
    updateClearButton();
  }
}
