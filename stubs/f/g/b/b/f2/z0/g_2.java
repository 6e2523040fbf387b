package f.g.b.b.f2.z0;

// Stand-in for the companion of h_2.a's default getAdOverlayInfos() (ExoPlayer, obfuscated, not
// served): each overlay view of the provider as an overlay info.

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public final class g_2 {

    private g_2() {
    }

    public static List<h_2.c> a(h_2.a provider) {
        List<h_2.c> infos = new ArrayList<>();
        for (View view : provider.getAdOverlayViews()) {
            infos.add(new h_2.c(view));
        }
        return infos;
    }
}
