/*
 * Wraps KeyModule.provide() as a Dagger Factory<Boolean>. It keeps no state, so create() returns
 * one shared instance from a nested holder class, which the JVM initializes on first access.
 */
package cn.obvonex.fabric.inspection.ui.screens.workbench;

import dagger.internal.Factory;

public final class WorkbenchViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // The primitive true returned by provide() is boxed to Boolean here.
    return provide();
  }

  public static WorkbenchViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return WorkbenchViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final WorkbenchViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new WorkbenchViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
