/*
 * Abstract base type for a playback item; it declares no members.
 */
package player.api;

public abstract class PlaybackItem {
}
