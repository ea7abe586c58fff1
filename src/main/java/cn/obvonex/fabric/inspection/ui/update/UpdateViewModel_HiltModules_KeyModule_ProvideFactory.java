/*
 * Supplies the Boolean from UpdateViewModel_HiltModules.KeyModule.provide() as a Dagger Factory:
 * get() and the static provide() both call it, and create() returns one stateless shared instance,
 * built when the holder class is first used.
 */
package cn.obvonex.fabric.inspection.ui.update;

import dagger.internal.Factory;

public final class UpdateViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static UpdateViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return UpdateViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final UpdateViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new UpdateViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
