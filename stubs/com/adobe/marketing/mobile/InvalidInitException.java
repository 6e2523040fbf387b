// Stand-in for AEP's InvalidInitException (see MobileCore).
package com.adobe.marketing.mobile;

public class InvalidInitException extends Exception {
}
