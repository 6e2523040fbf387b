// Stand-in for Moat's ReactiveVideoTrackerPlugin (see MoatFactory): carries the partner code.
package com.moat.analytics.mobile.nbz;

public class ReactiveVideoTrackerPlugin {

    final String partnerCode;

    public ReactiveVideoTrackerPlugin(String partnerCode) {
        this.partnerCode = partnerCode;
    }
}
