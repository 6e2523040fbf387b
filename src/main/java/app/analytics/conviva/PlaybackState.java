/*
 * Names the player states a session can be in: stopped, buffering, playing, paused, or showing an
 * ad.
 */
package app.analytics.conviva;

enum PlaybackState {
    PLAYBACK_STATE_STOP,
    PLAYBACK_STATE_BUFFERING,
    PLAYBACK_STATE_PLAYING,
    PLAYBACK_STATE_PAUSED,
    PLAYBACK_STATE_AD_IN_PROGRESS
}
