// Stand-in for Conviva's ConvivaExperienceAnalytics (see ConvivaAnalytics): only the callback type the
// app implements.
package com.conviva.sdk;

public class ConvivaExperienceAnalytics {

    public interface ICallback {
    }
}
