// Stand-in for the Nativo SDK's landing-page template interface (obfuscated as m.a.a.d.c.a): the app's
// class gives the layout (n), binds its views (M) and hands them to the SDK, which fills them.
package m.a.a.d.c;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.Date;

public interface a {
    /** Layout resource to inflate. */
    int n(Context context);

    /** Binds the views of the inflated layout. */
    void M(View view);

    /** Article web view. */
    WebView p();

    /** Header (title). */
    TextView a();

    /** Author. */
    TextView z();

    /** Author image. */
    ImageView e();

    /** Post image. */
    ImageView l();

    /** Date. */
    TextView c();

    /** Preview text. */
    TextView b();

    /** Ad container. */
    View x();

    boolean G();

    /** Formats the article date. */
    String d(Date date);

    /** Image-load hook: the image URL and the ad id. */
    void w(String imageUrl, String adId);

    /** Full-text hook. */
    void i(String fullText);

    void j();
}
