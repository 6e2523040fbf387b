// Stand-in for the AEP Identity extension (see MobileCore): registration only.
package com.adobe.marketing.mobile;

public class Identity {

    /**
     * Only records the call, whereas AEP's Identity.registerExtension registers the extension with
     * MobileCore.
     */
    public static void registerExtension() throws InvalidInitException {
        MobileCore.record("Identity.registerExtension");
    }
}
