/*
 * Holds the string key for the KeyModule map entry, which equals SettingsViewModel's fully
 * qualified name, and a field typed to that class.
 */
package cn.obvonex.fabric.inspection.ui.screens.settings;

public final class SettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {

  public static String lazyClassKeyName = "cn.obvonex.fabric.inspection.ui.screens.settings.SettingsViewModel";

  static SettingsViewModel keepFieldType;
}
