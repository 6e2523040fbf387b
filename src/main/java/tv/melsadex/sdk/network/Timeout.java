/*
 * Mutable pair of a duration and the TimeUnit it is measured in.
 */
package tv.melsadex.sdk.network;

import java.util.concurrent.TimeUnit;

public class Timeout {
    public int duration;
    public TimeUnit unit;

    public Timeout(int duration, TimeUnit unit) {
        this.duration = duration;
        this.unit = unit;
    }
}
