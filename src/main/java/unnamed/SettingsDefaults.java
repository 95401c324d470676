/*
 * Constants for the preference key that SearchLibSettings reads and its default value, true.
 */
package unnamed;

/**
 * The library's default settings: the search bar is enabled.
 */
public final class SettingsDefaults {

    public static final String settingsKey = "enabled";
    public static final boolean settingsValue = true;

    private SettingsDefaults() {
    }
}
