// Stand-in for Flutter's PlatformViewRegistry: view types Dart may create, each with its factory.
package io.flutter.plugin.platform;

public interface PlatformViewRegistry {
    /** False, leaving the first factory in place, when the view type is already registered. */
    boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory);
}
