package player.impl;

import player.api.PlaybackItem;

/**
 * Adds nothing to PlaybackItem; it exists as a concrete subclass of it.
 */
public class PlaybackItemImpl extends PlaybackItem {

}
