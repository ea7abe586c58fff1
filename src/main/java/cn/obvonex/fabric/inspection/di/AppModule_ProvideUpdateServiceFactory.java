/*
 * Supplies UpdateService to the graph by taking a Retrofit instance from its provider and
 * delegating to provideUpdateService on the AppModule singleton.
 */
package cn.obvonex.fabric.inspection.di;

import cn.obvonex.fabric.inspection.data.remote.UpdateService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class AppModule_ProvideUpdateServiceFactory implements Factory<UpdateService> {
  private final Provider<Retrofit> retrofitProvider;

  public AppModule_ProvideUpdateServiceFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public UpdateService get() {
    return provideUpdateService(retrofitProvider.get());
  }

  public static AppModule_ProvideUpdateServiceFactory create(Provider<Retrofit> retrofitProvider) {
    return new AppModule_ProvideUpdateServiceFactory(retrofitProvider);
  }

  public static UpdateService provideUpdateService(Retrofit retrofit) {
    // The module's result passes through checkNotNullFromProvides, which throws if the module
    // method returned null, so a null service fails here rather than later at first use.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideUpdateService(retrofit));
  }
}
