/*
 * Holds five int constants; melsadex_isTablet is listed first but carries the largest value,
 * 2130968584, while the other four take 2130968576 to 2130968579.
 */
package tv.melsadex.sdk.resources;

public final class AttrIds {
    public final static int melsadex_isTablet = 2130968584;
    public final static int abc_action_bar_embed_tabs = 2130968576;
    public final static int abc_allow_stacked_button_bar = 2130968577;
    public final static int abc_config_actionMenuItemAllCaps = 2130968578;
    public final static int config_materialPreferenceIconSpaceReserved = 2130968579;
}
