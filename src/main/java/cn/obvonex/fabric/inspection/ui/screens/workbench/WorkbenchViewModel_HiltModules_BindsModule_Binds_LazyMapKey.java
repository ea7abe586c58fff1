/*
 * Holds the string key for the BindsModule map entry, which equals WorkbenchViewModel's fully
 * qualified name, and a field typed to that class.
 */
package cn.obvonex.fabric.inspection.ui.screens.workbench;

public final class WorkbenchViewModel_HiltModules_BindsModule_Binds_LazyMapKey {

  public static String lazyClassKeyName = "cn.obvonex.fabric.inspection.ui.screens.workbench.WorkbenchViewModel";

  static WorkbenchViewModel keepFieldType;
}
