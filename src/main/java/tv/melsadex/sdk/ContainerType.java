/*
 * Names four container kinds; each enum constant carries a fixed camel-case string that getValue
 * returns, with UNKNOWN mapped to "unknown".
 */
package tv.melsadex.sdk;

public enum ContainerType {

    SCROLLVIEW		  ("scrollView"),
    RECYCLERVIEW      ("recyclerView"),
    WEBVIEW           ("webView"),
    UNKNOWN           ("unknown");
    
    private final String value;

    ContainerType(String value) {
        this.value = value;
    }

    public final String getValue(){
        return value;
    }
}
