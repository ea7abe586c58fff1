/*
 * Holds, as a string, the class name used as the lazy map key for the RecordsViewModel key-set
 * entry.
 */
package cn.obvonex.fabric.inspection.ui.screens.records;

public final class RecordsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "cn.obvonex.fabric.inspection.ui.screens.records.RecordsViewModel";

  static RecordsViewModel keepFieldType;
}
