// Stand-in for the AEP Assurance extension (see MobileCore): registration only.
package com.adobe.marketing.mobile;

public class Assurance {

    /**
     * Only records the call, whereas AEP's Assurance.registerExtension registers the extension
     * with MobileCore.
     */
    public static void registerExtension() throws InvalidInitException {
        MobileCore.record("Assurance.registerExtension");
    }
}
