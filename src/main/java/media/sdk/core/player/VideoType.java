/*
 * Enumerates the three ways a load's id is resolved into a playlist.
 */
package media.sdk.core.player;

/**
 * How a load's id is resolved: an MCP id (with PAL nonce), an MCP id without PAL, or a plain URL.
 */
public enum VideoType {
    VIDEO_TYPE_MCP,
    VIDEO_TYPE_MCP_DIRECT,
    VIDEO_TYPE_URL
}
