/*
 * Supplies DefectDictViewModel instances, each built from an InspectionRepository read from the
 * stored provider on every get() call. create() wraps a provider, while newInstance takes a
 * repository that is already built.
 */
package cn.obvonex.fabric.inspection.ui.screens.defects;

import cn.obvonex.fabric.inspection.data.repository.InspectionRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DefectDictViewModel_Factory implements Factory<DefectDictViewModel> {
  private final Provider<InspectionRepository> repoProvider;

  public DefectDictViewModel_Factory(Provider<InspectionRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public DefectDictViewModel get() {
    // Each call constructs a new view model object through newInstance, reading the repository
    // provider again.
    return newInstance(repoProvider.get());
  }

  public static DefectDictViewModel_Factory create(Provider<InspectionRepository> repoProvider) {
    return new DefectDictViewModel_Factory(repoProvider);
  }

  public static DefectDictViewModel newInstance(InspectionRepository repo) {
    return new DefectDictViewModel(repo);
  }
}
