/*
 * Holds, as a string, the class name that serves as the lazy map key for the DefectDictViewModel
 * binds entry.
 */
package cn.obvonex.fabric.inspection.ui.screens.defects;

public final class DefectDictViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "cn.obvonex.fabric.inspection.ui.screens.defects.DefectDictViewModel";

  static DefectDictViewModel keepFieldType;
}
