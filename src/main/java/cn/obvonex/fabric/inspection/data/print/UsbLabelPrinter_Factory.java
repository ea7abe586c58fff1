/*
 * Dagger factory for UsbLabelPrinter: get() pulls a Context from the provider on every call and
 * passes it to newInstance, and the factory keeps no instance, so each get() returns a new object.
 */
package cn.obvonex.fabric.inspection.data.print;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class UsbLabelPrinter_Factory implements Factory<UsbLabelPrinter> {
  private final Provider<Context> contextProvider;

  public UsbLabelPrinter_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public UsbLabelPrinter get() {
    return newInstance(contextProvider.get());
  }

  public static UsbLabelPrinter_Factory create(Provider<Context> contextProvider) {
    return new UsbLabelPrinter_Factory(contextProvider);
  }

  // Builds directly from a given Context, skipping the provider; create() instead wraps a provider
  // for later get() calls.
  public static UsbLabelPrinter newInstance(Context context) {
    return new UsbLabelPrinter(context);
  }
}
