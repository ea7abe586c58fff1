/*
 * Singleton factory for the boolean key-set entry. create() returns the one instance kept by a
 * nested holder class, and get() boxes the true returned by KeyModule.provide().
 */
package cn.obvonex.fabric.inspection.ui.screens.defects;

import dagger.internal.Factory;

public final class DefectDictViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static DefectDictViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return DefectDictViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder delays creating INSTANCE until create() first touches it, and JVM class
   * initialization ensures that creation happens only once.
   */
  private static final class InstanceHolder {
    private static final DefectDictViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new DefectDictViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
