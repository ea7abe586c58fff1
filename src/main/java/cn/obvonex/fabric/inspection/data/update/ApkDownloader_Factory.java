/*
 * Supplies ApkDownloader instances by reading a Context and an OkHttpClient from their providers
 * on each get() call and passing them to the constructor through newInstance. The constructor and
 * create() only store the providers, so no dependency is resolved until get() runs.
 */
package cn.obvonex.fabric.inspection.data.update;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class ApkDownloader_Factory implements Factory<ApkDownloader> {
  private final Provider<Context> contextProvider;

  private final Provider<OkHttpClient> okHttpClientProvider;

  public ApkDownloader_Factory(Provider<Context> contextProvider,
      Provider<OkHttpClient> okHttpClientProvider) {
    this.contextProvider = contextProvider;
    this.okHttpClientProvider = okHttpClientProvider;
  }

  @Override
  public ApkDownloader get() {
    // The Context is read before the client, matching the parameter order of newInstance.
    return newInstance(contextProvider.get(), okHttpClientProvider.get());
  }

  public static ApkDownloader_Factory create(Provider<Context> contextProvider,
      Provider<OkHttpClient> okHttpClientProvider) {
    return new ApkDownloader_Factory(contextProvider, okHttpClientProvider);
  }

  public static ApkDownloader newInstance(Context context, OkHttpClient okHttpClient) {
    return new ApkDownloader(context, okHttpClient);
  }
}
