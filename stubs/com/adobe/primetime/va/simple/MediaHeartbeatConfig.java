// Stand-in for Media Heartbeat's MediaHeartbeatConfig (see MediaHeartbeat): the settings the app fills.
package com.adobe.primetime.va.simple;

public class MediaHeartbeatConfig {

    public String trackingServer, channel, appVersion, ovp, playerName;
    public Boolean ssl, debugLogging;

    @Override
    public String toString() {
        return "{trackingServer=" + trackingServer + ", channel=" + channel + ", appVersion=" + appVersion + ", ovp=" + ovp
                + ", playerName=" + playerName + ", ssl=" + ssl + ", debugLogging=" + debugLogging + "}";
    }
}
