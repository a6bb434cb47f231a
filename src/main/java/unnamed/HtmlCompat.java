package unnamed;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import org.jetbrains.annotations.NotNull;
import kotlin.Metadata;

@Metadata(k = 1, mv = {1, 1, 8}, bv = {1, 0, 2}, d1 = "\0\u0018\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0010\u000e\n\0\b\u00c6\u0002\u0018\u00002\u00020\u0001B\u0007\b\u0002\u00a2\u0006\u0002\u0010\u0002J\u0010\u0010\u0003\u001a\u00020\u00042\u0006\u0010\u0005\u001a\u00020\u0006H\u0007\u00a8\u0006\u0007", d2 = {"Lcom/allara/teamwork/utils/koltinExtension/HtmlCompat;", "", "()V", "fromHtml", "Landroid/text/Spanned;", "html", "", "Teamwork3.0_schoolReleaseSchool"})
public final class HtmlCompat {
    static  {
        new HtmlCompat();
    }

    private HtmlCompat() {
        instance = (HtmlCompat) this;
    }

    @NotNull
    public final Spanned fromHtml(@NotNull String html) {
        Spanned spanned;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            spanned = Html.fromHtml(html);
        }
        return spanned;
    }

    public static HtmlCompat instance;
}
