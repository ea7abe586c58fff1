/*
 * Holds, as a string, the class name used as the lazy map key for the LoginViewModel binds entry.
 */
package cn.obvonex.fabric.inspection.ui.screens.login;

public final class LoginViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "cn.obvonex.fabric.inspection.ui.screens.login.LoginViewModel";

  static LoginViewModel keepFieldType;
}
