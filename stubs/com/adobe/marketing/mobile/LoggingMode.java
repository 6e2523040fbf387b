// Stand-in for AEP's LoggingMode (see MobileCore).
package com.adobe.marketing.mobile;

public enum LoggingMode {ERROR, WARNING, DEBUG, VERBOSE}
