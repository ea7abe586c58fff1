/*
 * Singleton factory for the RecordsViewModel key-set entry. create() returns the one instance kept
 * by a nested holder class, and get() boxes the true returned by KeyModule.provide().
 */
package cn.obvonex.fabric.inspection.ui.screens.records;

import dagger.internal.Factory;

public final class RecordsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static RecordsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return RecordsViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder delays building INSTANCE until create() first touches it, and class initialization
   * ensures that happens only once.
   */
  private static final class InstanceHolder {
    private static final RecordsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new RecordsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
