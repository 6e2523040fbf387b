package player.impl;

import player.api.PlayerControls;

/**
 * Adds nothing to PlayerControls; it exists as a concrete subclass of it.
 */
public class PlayerControlsImpl extends PlayerControls {

}
