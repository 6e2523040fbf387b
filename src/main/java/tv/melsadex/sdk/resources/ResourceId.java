/*
 * Gives Java-visible names to the view ids of the SDK's layouts by copying each R.id value into a
 * constant of the same name. The values are read from the R class when this class loads, so they
 * always match the resources compiled into the same build. Like any aapt id they can change from
 * one build to the next, so they serve only for lookups such as findViewById on a layout inflated
 * in the same process, and never as stored keys.
 */
package tv.melsadex.sdk.resources;

import tv.melsadex.sdk.R;

/**
 * The view ids of the SDK's layouts, as aapt assigns them.
 */
public final class ResourceId {
    public static final int fullscreen_header_container = R.id.fullscreen_header_container;
    public static final int melsadex_close_fullscreen = R.id.melsadex_close_fullscreen;
    public static final int melsadex_inread_cta = R.id.melsadex_inread_cta;
    public static final int melsadex_inread_header_adchoice = R.id.melsadex_inread_header_adchoice;
    public static final int melsadex_media_view_full_screen = R.id.melsadex_media_view_full_screen;
    public static final int melsadex_inread_close = R.id.melsadex_inread_close;
    public static final int melsadex_inread_close_countdown = R.id.melsadex_inread_close_countdown;
    public static final int melsadex_inread_container_close = R.id.melsadex_inread_container_close;
    public static final int melsadex_inread_container_resize = R.id.melsadex_inread_container_resize;
    public static final int melsadex_inread_footer_title = R.id.melsadex_inread_footer_title;
    public static final int melsadex_inread_header_container = R.id.melsadex_inread_header_container;
    public static final int melsadex_inread_header_title = R.id.melsadex_inread_header_title;
    public static final int melsadex_inread_mediaview = R.id.melsadex_inread_mediaview;
    public static final int melsadex_inread_mediaview_adchoice = R.id.melsadex_inread_mediaview_adchoice;
    public static final int melsadex_endcsreen_call_button_label = R.id.melsadex_endcsreen_call_button_label;
    public static final int melsadex_endscreen_call_button = R.id.melsadex_endscreen_call_button;
    public static final int melsadex_endscreen_replay = R.id.melsadex_endscreen_replay;
    public static final int melsadex_endscreen_replay_label = R.id.melsadex_endscreen_replay_label;
    public static final int melsadex_guideline_ver = R.id.melsadex_guideline_ver;
}
