/*
 * Supplies RecordsViewModel instances by reading an InspectionRepository and a UserPreferences
 * from their providers on each get() call. It passes them to the constructor through newInstance,
 * repository first. create() only wraps the two providers.
 */
package cn.obvonex.fabric.inspection.ui.screens.records;

import cn.obvonex.fabric.inspection.data.local.UserPreferences;
import cn.obvonex.fabric.inspection.data.repository.InspectionRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RecordsViewModel_Factory implements Factory<RecordsViewModel> {
  private final Provider<InspectionRepository> repositoryProvider;

  private final Provider<UserPreferences> userPreferencesProvider;

  public RecordsViewModel_Factory(Provider<InspectionRepository> repositoryProvider,
      Provider<UserPreferences> userPreferencesProvider) {
    this.repositoryProvider = repositoryProvider;
    this.userPreferencesProvider = userPreferencesProvider;
  }

  @Override
  public RecordsViewModel get() {
    // Both providers are queried on every call and nothing is cached here. Any sharing of the
    // repository or preferences across view models comes from the providers' own scoping.
    return newInstance(repositoryProvider.get(), userPreferencesProvider.get());
  }

  public static RecordsViewModel_Factory create(
      Provider<InspectionRepository> repositoryProvider,
      Provider<UserPreferences> userPreferencesProvider) {
    return new RecordsViewModel_Factory(repositoryProvider, userPreferencesProvider);
  }

  public static RecordsViewModel newInstance(InspectionRepository repository,
      UserPreferences userPreferences) {
    return new RecordsViewModel(repository, userPreferences);
  }
}
