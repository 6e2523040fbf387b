/*
 * Names the data events that EventBus.sendDataEvent offers, with a message and a bundle, to
 * registered DataListener objects.
 */
package media.sdk.core.api;

/**
 * Data events: load outcome, metadata, ads, beacons and feeds, sent with a message and a bundle.
 */
public enum DataEvent {
    VIDEO_LOAD_STARTED,
    VIDEO_LOAD_SUCCESS,
    VIDEO_LOAD_FAILURE,
    AD_LOADED,
    AD_FAILURE,
    NEW_PROGRAM_METADATA,
    NEW_PROGRAM_WILL_START,
    NEW_BEACON_INFO,
    NEW_STREAM_TIME_INFO,
    MCP_FEED_READY
}
