// Stand-in for the Nativo ad SDK (obfuscated as m.a.a.a; the names are kept as the app calls them). The
// ad service is not rebuilt: the stand-in serves native ads from its own inventory file
// (nativo-inventory.json beside this class: one ad per section URL), prefetches them by section, places
// a prefetched ad in a view, and renders an ad's article into an activity through the app's template
// class. It logs what it is sent and tells the registered event listener what it shows.
package m.a.a;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class a {
    private static final String TAG = "NativoSDK";
    private static a instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, m.a.a.g.a> prefetched = new HashMap<>();
    private final Map<Integer, m.a.a.g.a> placed = new HashMap<>();
    private JSONObject inventory;
    private m.a.a.g.c eventListener;

    /** The SDK instance. */
    public static synchronized a c() {
        if (instance == null) instance = new a();
        return instance;
    }

    /** Initializes the SDK with the app's context. */
    public void d(Context context) {
        Log.i(TAG, "init for " + context.getPackageName());
    }

    /** Starts the SDK: loads the inventory it serves, once. */
    public void a() {
        if (inventory != null) return;
        try (InputStream in = a.class.getResourceAsStream("nativo-inventory.json")) {
            inventory = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Nativo inventory unreadable", e);
        }
    }

    /** Registers the listener of ad events. */
    public void i(m.a.a.g.c listener) {
        eventListener = listener;
        Log.i(TAG, "event listener " + listener.getClass().getName());
    }

    /** Registers the ad template; the stand-in only logs it, e() takes the template class it renders with. */
    public void h(m.a.a.d.c.a template) {
        Log.i(TAG, "template " + template.getClass().getName());
    }

    /** Prefetches the ad of a section; the outcome reaches the listener on the main thread. */
    public void g(String sectionUrl, m.a.a.g.h_2 listener, Object extras) {
        Log.i(TAG, "prefetch " + sectionUrl + (extras == null ? "" : " " + extras));
        JSONObject served = inventory == null || sectionUrl == null ? null : inventory.optJSONObject(sectionUrl);
        mainHandler.post(() -> {
            if (served == null) {
                listener.c(sectionUrl, sectionUrl == null || sectionUrl.isEmpty() ? "no section URL" : "no ad for this section");
                listener.b(sectionUrl);
                return;
            }
            m.a.a.g.a ad = new m.a.a.g.a(sectionUrl, served);
            prefetched.put(sectionUrl, ad);
            listener.a(ad, sectionUrl);
        });
    }

    /** Places the ad prefetched for the section in container; null, leaving it empty, when there is none. */
    public m.a.a.g.a f(ViewGroup container, String sectionUrl) {
        m.a.a.g.a ad = sectionUrl == null ? null : prefetched.get(sectionUrl);
        if (ad == null) {
            Log.i(TAG, "no prefetched ad for " + sectionUrl);
            return null;
        }
        TextView title = new TextView(container.getContext());
        title.setText(ad.getTitle());
        container.addView(title);
        placed.put(container.hashCode(), ad);
        if (eventListener != null) eventListener.a(ad);
        return ad;
    }

    /** Renders the article of the ad placed in container containerHash into the activity, with the template. */
    public void e(Activity activity, String sectionUrl, int containerHash, int campaignId,
                  Class<? extends m.a.a.d.c.a> templateClass) {
        m.a.a.g.a ad = placed.get(containerHash);
        if (ad == null || ad.getCampaignId() != campaignId || !ad.getSectionUrl().equals(sectionUrl)) {
            Log.w(TAG, "no ad of campaign " + campaignId + " in container " + containerHash + " for " + sectionUrl);
            return;
        }
        m.a.a.d.c.a landing;
        try {
            landing = templateClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Template class needs a no-arg constructor: " + templateClass, e);
        }
        View root = LayoutInflater.from(activity).inflate(landing.n(activity), null);
        activity.setContentView(root);
        landing.M(root);
        setText(landing.a(), ad.getTitle());
        setText(landing.z(), ad.getAuthor());
        setText(landing.c(), landing.d(ad.getDate()));
        // The stand-in downloads no image: the post image gets a plain placeholder, the URL goes to the hook.
        ImageView image = landing.l();
        if (image != null) image.setImageDrawable(new ColorDrawable(0xFFCCCCCC));
        landing.w(ad.getImageUrl(), String.valueOf(ad.getCampaignId()));
        WebView webView = landing.p();
        if (webView != null) webView.loadDataWithBaseURL(sectionUrl, ad.getArticle(), "text/html", "UTF-8", null);
        landing.i(ad.getArticle());
        if (eventListener != null) eventListener.b(ad);
    }

    private static void setText(TextView view, String text) {
        if (view != null) view.setText(text);
    }
}
