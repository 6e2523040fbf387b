/*
 * Abstract base type for player status; it declares no members.
 */
package player.api;

public abstract class PlayerStatus {
}
