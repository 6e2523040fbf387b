// Stand-in for Conviva's ConvivaSdkConstants (see ConvivaAnalytics): the constants the app names.
package com.conviva.sdk;

public class ConvivaSdkConstants {

    public enum LogLevel {DEBUG}

    public enum PlayerState {PLAYING, PAUSED, BUFFERING, STOPPED}

    public enum AdType {CLIENT_SIDE, SERVER_SIDE}

    public enum AdPlayer {CONTENT, SEPARATE}

    public enum ErrorSeverity {FATAL}
}
