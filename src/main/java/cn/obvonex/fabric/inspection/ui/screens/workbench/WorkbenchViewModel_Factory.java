/*
 * Creates WorkbenchViewModel instances for Dagger from an InspectionRepository provider and a
 * UsbLabelPrinter provider, both stored at construction. Each get() call reads both providers and
 * passes the results to newInstance, which calls the constructor. The static create method wraps
 * two providers in a new factory.
 */
package cn.obvonex.fabric.inspection.ui.screens.workbench;

import cn.obvonex.fabric.inspection.data.print.UsbLabelPrinter;
import cn.obvonex.fabric.inspection.data.repository.InspectionRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class WorkbenchViewModel_Factory implements Factory<WorkbenchViewModel> {
  private final Provider<InspectionRepository> repositoryProvider;

  private final Provider<UsbLabelPrinter> labelPrinterProvider;

  public WorkbenchViewModel_Factory(Provider<InspectionRepository> repositoryProvider,
      Provider<UsbLabelPrinter> labelPrinterProvider) {
    this.repositoryProvider = repositoryProvider;
    this.labelPrinterProvider = labelPrinterProvider;
  }

  @Override
  public WorkbenchViewModel get() {
    // Both providers are read again on every call, so each view model gets whatever the providers
    // return at that moment. The argument order must match the WorkbenchViewModel constructor.
    return newInstance(repositoryProvider.get(), labelPrinterProvider.get());
  }

  public static WorkbenchViewModel_Factory create(
      Provider<InspectionRepository> repositoryProvider,
      Provider<UsbLabelPrinter> labelPrinterProvider) {
    return new WorkbenchViewModel_Factory(repositoryProvider, labelPrinterProvider);
  }

  public static WorkbenchViewModel newInstance(InspectionRepository repository,
      UsbLabelPrinter labelPrinter) {
    return new WorkbenchViewModel(repository, labelPrinter);
  }
}
