/*
 * Holds the string key for the BindsModule map entry, which equals UpdateViewModel's fully
 * qualified name, and a typed field.
 */
package cn.obvonex.fabric.inspection.ui.update;

public final class UpdateViewModel_HiltModules_BindsModule_Binds_LazyMapKey {

  public static String lazyClassKeyName = "cn.obvonex.fabric.inspection.ui.update.UpdateViewModel";

  static UpdateViewModel keepFieldType;
}
