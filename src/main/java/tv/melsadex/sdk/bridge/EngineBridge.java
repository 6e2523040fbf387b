/*
 * Declares how scripts, named bridges and call state reach a script engine.
 */
package tv.melsadex.sdk.bridge;

import kotlin.coroutines.Continuation;

import tv.melsadex.sdk.engine.bridges.BridgeInterface;

public interface EngineBridge {

    void addBridge(String name, BridgeInterface bridge);

    void evaluate(String script);

    void setState(JsCall jsCall);

    /**
     * Kotlin suspend form that yields a String.
     */
    Object fetchValue(JsCall jsCall, Continuation<? super String> continuation);

    void release();
}
