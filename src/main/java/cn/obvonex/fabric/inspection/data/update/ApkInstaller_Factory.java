/*
 * Supplies ApkInstaller instances whose single dependency, a Context, is read from the stored
 * provider on each get() call. The static newInstance lets a caller that already holds a Context
 * build one directly, without a provider.
 */
package cn.obvonex.fabric.inspection.data.update;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ApkInstaller_Factory implements Factory<ApkInstaller> {
  private final Provider<Context> contextProvider;

  public ApkInstaller_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ApkInstaller get() {
    return newInstance(contextProvider.get());
  }

  public static ApkInstaller_Factory create(Provider<Context> contextProvider) {
    return new ApkInstaller_Factory(contextProvider);
  }

  public static ApkInstaller newInstance(Context context) {
    return new ApkInstaller(context);
  }
}
