// Stand-in for the AEP Analytics extension (see MobileCore): registration only.
package com.adobe.marketing.mobile;

public class Analytics {

    /**
     * Only records the call, whereas AEP's Analytics.registerExtension registers the extension
     * with MobileCore.
     */
    public static void registerExtension() throws InvalidInitException {
        MobileCore.record("Analytics.registerExtension");
    }
}
