/*
 * Exposes one shared instance through INSTANCE, with a private constructor; getLabel returns null
 * on every call.
 */
package tv.melsadex.sdk.core.components.player.state;

public final class PlayerStateHolder {
    public static final PlayerStateHolder INSTANCE = new PlayerStateHolder();

    private PlayerStateHolder() {
    }

    public final String getLabel() {
        return null;
    }
}
