package f.g.b.b.f2.z0;

// Stand-in for ExoPlayer's ads loader types under their obfuscated names (not served at any
// version): h_2.a is the ad view provider a player hands to the IMA ads loader, h_2.c an overlay
// view it declares.

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public final class h_2 {

    private h_2() {
    }

    public interface a {
        List<c> getAdOverlayInfos();

        ViewGroup getAdViewGroup();

        View[] getAdOverlayViews();
    }

    /** A view laid over the ad, which IMA does not count as an obstruction. */
    public static final class c {
        public final View view;

        public c(View view) {
            this.view = view;
        }
    }
}
