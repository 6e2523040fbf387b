/*
 * Abstract base type for player controls; it declares no members.
 */
package player.api;

public abstract class PlayerControls {

}
