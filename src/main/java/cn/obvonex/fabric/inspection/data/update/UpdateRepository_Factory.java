/*
 * Supplies UpdateRepository instances that wrap an UpdateService taken from the stored provider on
 * each get() call.
 */
package cn.obvonex.fabric.inspection.data.update;

import cn.obvonex.fabric.inspection.data.remote.UpdateService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UpdateRepository_Factory implements Factory<UpdateRepository> {
  private final Provider<UpdateService> updateServiceProvider;

  public UpdateRepository_Factory(Provider<UpdateService> updateServiceProvider) {
    this.updateServiceProvider = updateServiceProvider;
  }

  @Override
  public UpdateRepository get() {
    return newInstance(updateServiceProvider.get());
  }

  public static UpdateRepository_Factory create(Provider<UpdateService> updateServiceProvider) {
    return new UpdateRepository_Factory(updateServiceProvider);
  }

  /**
   * This is the entry point that get() uses, and it can also be called directly when an
   * UpdateService is already at hand; it does not check the argument for null.
   */
  public static UpdateRepository newInstance(UpdateService updateService) {
    return new UpdateRepository(updateService);
  }
}
