package tv.melsadex.sdk.network;

/**
 * Holder object for a shared string value.
 */
public final class SettingsHolder {
    public static final SettingsHolder INSTANCE = new SettingsHolder();

    private SettingsHolder() {}

    /**
     * Static, so every caller going through INSTANCE reads the same field. It is null until
     * assigned.
     */
    private static String value;

    public final String getValue() {
        return value;
    }
}
