/*
 * Creates SettingsViewModel instances for Dagger. The constructor stores two providers, one for
 * AuthRepository and one for UserPreferences. Each get() call reads both providers and hands the
 * values to newInstance, which calls the view model's constructor. The static create and
 * newInstance methods let callers build the factory, or a view model, without an instance of this
 * class.
 */
package cn.obvonex.fabric.inspection.ui.screens.settings;

import cn.obvonex.fabric.inspection.data.local.UserPreferences;
import cn.obvonex.fabric.inspection.data.repository.AuthRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<UserPreferences> userPreferencesProvider;

  public SettingsViewModel_Factory(Provider<AuthRepository> authRepositoryProvider,
      Provider<UserPreferences> userPreferencesProvider) {
    this.authRepositoryProvider = authRepositoryProvider;
    this.userPreferencesProvider = userPreferencesProvider;
  }

  @Override
  public SettingsViewModel get() {
    // Providers are read on each call, not when the factory is built, so a dependency is looked up
    // only when a view model is requested. The argument order here must match the
    // SettingsViewModel constructor.
    return newInstance(authRepositoryProvider.get(), userPreferencesProvider.get());
  }

  public static SettingsViewModel_Factory create(
      Provider<AuthRepository> authRepositoryProvider,
      Provider<UserPreferences> userPreferencesProvider) {
    return new SettingsViewModel_Factory(authRepositoryProvider, userPreferencesProvider);
  }

  public static SettingsViewModel newInstance(AuthRepository authRepository,
      UserPreferences userPreferences) {
    return new SettingsViewModel(authRepository, userPreferences);
  }
}
