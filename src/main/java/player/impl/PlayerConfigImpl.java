package player.impl;

import player.api.PlayerConfig;

/**
 * Adds nothing to PlayerConfig; it exists as a concrete subclass of it.
 */
public class PlayerConfigImpl extends PlayerConfig {

}
