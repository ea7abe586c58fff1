/*
 * Holds the string key for the BindsModule map entry, which equals TasksViewModel's fully
 * qualified name, and a field typed to that class.
 */
package cn.obvonex.fabric.inspection.ui.screens.tasks;

public final class TasksViewModel_HiltModules_BindsModule_Binds_LazyMapKey {

  public static String lazyClassKeyName = "cn.obvonex.fabric.inspection.ui.screens.tasks.TasksViewModel";

  static TasksViewModel keepFieldType;
}
