/*
 * Maps simple class names to component objects; both methods hold the instance lock.
 */
package media.sdk.core.player;

import java.util.HashMap;

/**
 * The host's components, each stored under its class's simple name.
 */
public class ComponentRegistry {

    private final HashMap<String, Object> components = new HashMap<>();

    public synchronized void register(Object component) {
        // A second component with the same simple name replaces the first, even from another
        // package.
        components.put(component.getClass().getSimpleName(), component);
    }

    public synchronized Object get(String simpleName) {
        return components.get(simpleName);
    }
}
