// Stand-in for Flutter's PlatformViewsController: the engine's one platform-view registry, and the
// engine's part of creating a view when Dart asks: decode the creation args with the factory's codec,
// build the view with the activity, and lay it out at the size Dart gave inside the Flutter view.
package io.flutter.plugin.platform;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class PlatformViewsController {
    private final Map<String, PlatformViewFactory> factories = new LinkedHashMap<>();
    private final PlatformViewRegistry registry = (viewTypeId, factory) -> {
        if (factories.containsKey(viewTypeId)) return false;
        factories.put(viewTypeId, factory);
        return true;
    };
    private Activity activity;
    private ViewGroup flutterView;

    public PlatformViewRegistry getRegistry() {
        return registry;
    }

    public Set<String> getViewTypes() {
        return factories.keySet();
    }

    public void attach(Activity activity, ViewGroup flutterView) {
        this.activity = activity;
        this.flutterView = flutterView;
    }

    /** Creates view viewId of viewType for Dart; the creation args come as the codec's message. */
    public PlatformView createView(String viewType, int viewId, String creationArgs, int width, int height) {
        PlatformViewFactory factory = factories.get(viewType);
        if (factory == null) {
            throw new IllegalStateException("Trying to create a platform view of unregistered type: " + viewType);
        }
        // Decoded even when creationArgs is null, unlike Flutter, which passes null args without
        // calling the codec.
        Object args = factory.getCreateArgsCodec().decodeMessage(creationArgs);
        PlatformView platformView = factory.create(activity, viewId, args);
        View view = platformView.getView();
        // Width and height are used as pixels as given, unlike Flutter, which scales the logical
        // sizes Dart sends by the display density.
        flutterView.addView(view, new FrameLayout.LayoutParams(width, height));
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        platformView.onFlutterViewAttached(flutterView);
        return platformView;
    }
}
