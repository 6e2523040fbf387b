// Stand-in for Flutter's io.flutter.plugin.common.PluginRegistry: here only its nested listener of
// activity results, which the host activity hands to plugins.
package io.flutter.plugin.common;

import android.content.Intent;

public interface PluginRegistry {
    interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
