/*
 * Declares the injection method that SingletonC implements for the application object.
 */
package cn.obvonex.fabric.inspection;

public interface JennyFabricInspectionApp_GeneratedInjector {
  void injectJennyFabricInspectionApp(JennyFabricInspectionApp jennyFabricInspectionApp);
}
