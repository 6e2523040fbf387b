// Stand-in for AEP's AdobeCallback (see MobileCore).
package com.adobe.marketing.mobile;

public interface AdobeCallback<T> {

    void call(T value);
}
