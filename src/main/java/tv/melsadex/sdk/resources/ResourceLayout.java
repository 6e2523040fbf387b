/*
 * Mirrors the SDK's R.layout ids under the same names, for inflation by id; like other aapt ids,
 * they hold only within one build.
 */
package tv.melsadex.sdk.resources;

import tv.melsadex.sdk.R;

/**
 * The SDK's layout resource ids, as aapt assigns them.
 */
public final class ResourceLayout {
    public static final int melsadex_fullscreen_activity = R.layout.melsadex_fullscreen_activity;
    public static final int melsadex_inread_container = R.layout.melsadex_inread_container;
    public static final int melsadex_player_endscreen = R.layout.melsadex_player_endscreen;
}
