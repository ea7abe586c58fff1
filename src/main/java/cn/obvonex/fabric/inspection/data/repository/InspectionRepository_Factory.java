/*
 * Builds InspectionRepository instances for the Dagger graph. It holds one Provider per
 * constructor dependency. Each get() call asks all four providers for a value and passes them, in
 * the order api, context, preferences, storage, to the constructor through newInstance. Whether
 * repeated calls share a repository or its dependencies depends on how the supplied providers are
 * scoped, not on this class.
 */
package cn.obvonex.fabric.inspection.data.repository;

import android.content.Context;

import cn.obvonex.fabric.inspection.data.local.AndroidJournalStorage;
import cn.obvonex.fabric.inspection.data.local.UserPreferences;
import cn.obvonex.fabric.inspection.data.remote.ApiService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class InspectionRepository_Factory implements Factory<InspectionRepository> {
  private final Provider<ApiService> apiProvider;

  private final Provider<Context> contextProvider;

  private final Provider<UserPreferences> preferencesProvider;

  private final Provider<AndroidJournalStorage> storageProvider;

  public InspectionRepository_Factory(Provider<ApiService> apiProvider,
      Provider<Context> contextProvider, Provider<UserPreferences> preferencesProvider,
      Provider<AndroidJournalStorage> storageProvider) {
    this.apiProvider = apiProvider;
    this.contextProvider = contextProvider;
    this.preferencesProvider = preferencesProvider;
    this.storageProvider = storageProvider;
  }

  @Override
  public InspectionRepository get() {
    // The providers are queried on every call and nothing is cached here; the argument order must
    // match the InspectionRepository constructor signature.
    return newInstance(apiProvider.get(), contextProvider.get(), preferencesProvider.get(), storageProvider.get());
  }

  public static InspectionRepository_Factory create(Provider<ApiService> apiProvider,
      Provider<Context> contextProvider, Provider<UserPreferences> preferencesProvider,
      Provider<AndroidJournalStorage> storageProvider) {
    return new InspectionRepository_Factory(apiProvider, contextProvider, preferencesProvider, storageProvider);
  }

  public static InspectionRepository newInstance(ApiService api, Context context,
      UserPreferences preferences, AndroidJournalStorage storage) {
    return new InspectionRepository(api, context, preferences, storage);
  }
}
