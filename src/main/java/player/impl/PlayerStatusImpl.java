package player.impl;

import player.api.PlayerStatus;

/**
 * Adds nothing to PlayerStatus; it exists as a concrete subclass of it.
 */
public class PlayerStatusImpl extends PlayerStatus {

}
