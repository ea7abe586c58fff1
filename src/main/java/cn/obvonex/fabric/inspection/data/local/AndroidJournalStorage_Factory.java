/*
 * Dagger factory for AndroidJournalStorage: get() pulls a Context from the provider on every call
 * and passes it to newInstance, and the factory keeps no instance, so each get() returns a new
 * object.
 */
package cn.obvonex.fabric.inspection.data.local;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class AndroidJournalStorage_Factory implements Factory<AndroidJournalStorage> {
  // Read only when get() runs, not when the factory is built.
  private final Provider<Context> contextProvider;

  public AndroidJournalStorage_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AndroidJournalStorage get() {
    return newInstance(contextProvider.get());
  }

  public static AndroidJournalStorage_Factory create(Provider<Context> contextProvider) {
    return new AndroidJournalStorage_Factory(contextProvider);
  }

  public static AndroidJournalStorage newInstance(Context context) {
    return new AndroidJournalStorage(context);
  }
}
