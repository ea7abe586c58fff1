/*
 * Creates UpdateViewModel instances for Dagger from three stored providers: UpdateRepository,
 * ApkDownloader and ApkInstaller. Each get() call reads all three providers in that order and
 * passes the results to newInstance, which calls the constructor. The static create method builds
 * a factory around three providers without needing an existing instance.
 */
package cn.obvonex.fabric.inspection.ui.update;

import cn.obvonex.fabric.inspection.data.update.ApkDownloader;
import cn.obvonex.fabric.inspection.data.update.ApkInstaller;
import cn.obvonex.fabric.inspection.data.update.UpdateRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UpdateViewModel_Factory implements Factory<UpdateViewModel> {
  private final Provider<UpdateRepository> repositoryProvider;

  private final Provider<ApkDownloader> downloaderProvider;

  private final Provider<ApkInstaller> installerProvider;

  public UpdateViewModel_Factory(Provider<UpdateRepository> repositoryProvider,
      Provider<ApkDownloader> downloaderProvider, Provider<ApkInstaller> installerProvider) {
    this.repositoryProvider = repositoryProvider;
    this.downloaderProvider = downloaderProvider;
    this.installerProvider = installerProvider;
  }

  @Override
  public UpdateViewModel get() {
    // Every provider is read on each call rather than when the factory is built. The repository,
    // downloader and installer order must match the UpdateViewModel constructor parameters.
    return newInstance(repositoryProvider.get(), downloaderProvider.get(), installerProvider.get());
  }

  public static UpdateViewModel_Factory create(Provider<UpdateRepository> repositoryProvider,
      Provider<ApkDownloader> downloaderProvider, Provider<ApkInstaller> installerProvider) {
    return new UpdateViewModel_Factory(repositoryProvider, downloaderProvider, installerProvider);
  }

  public static UpdateViewModel newInstance(UpdateRepository repository, ApkDownloader downloader,
      ApkInstaller installer) {
    return new UpdateViewModel(repository, downloader, installer);
  }
}
