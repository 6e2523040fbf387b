/*
 * Abstract base type for player configuration; it declares no members.
 */
package player.api;

public abstract class PlayerConfig {

}
