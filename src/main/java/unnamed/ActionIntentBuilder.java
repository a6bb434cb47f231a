/*
 * Builds an Intent for a given action that only one package can resolve, and before returning it
 * adds two colours resolved from the calling activity's theme as extras.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.util.TypedValue;

public class ActionIntentBuilder
{
  /**
   * Created once and returned by build itself, so repeated build calls, or extras put by
   * subclasses, all land on the same instance.
   */
  protected final Intent intent;

  public ActionIntentBuilder(String paramString)
  {
    this.intent = new Intent(paramString);
    this.intent.setPackage("com.google.android.gms");
  }

  protected Intent build(Activity paramActivity)
    throws com.google.android.gms.common.e, com.google.android.gms.common.f
  {
    Resources.Theme localTheme = paramActivity.getTheme();
    TypedValue localTypedValue1 = new TypedValue();
    TypedValue localTypedValue2 = new TypedValue();
    // The hasExtra check keeps a colour the caller already set; a theme that cannot resolve the
    // attribute leaves the extra absent.
    if ((localTheme.resolveAttribute(16843827, localTypedValue1, true)) && (!this.intent.hasExtra("primary_color")))
      this.intent.putExtra("primary_color", localTypedValue1.data);
    if ((localTheme.resolveAttribute(16843828, localTypedValue2, true)) && (!this.intent.hasExtra("primary_color_dark")))
      this.intent.putExtra("primary_color_dark", localTypedValue2.data);
    // If either call throws, the colour extras added above stay on the shared intent.
    com.google.android.gms.common.d.a();
    com.google.android.gms.common.d.c(paramActivity);
    return this.intent;
  }
}
