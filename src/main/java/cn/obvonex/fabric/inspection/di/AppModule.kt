/*
 * Dagger module that builds one shared HTTP stack: an OkHttp client with 30-second timeouts and
 * the auth interceptor, a Retrofit instance on that client using the inspection Gson converter,
 * and the two service interfaces created from that one Retrofit.
 */
package cn.obvonex.fabric.inspection.di

import cn.obvonex.fabric.inspection.data.remote.ApiService
import cn.obvonex.fabric.inspection.data.remote.AuthInterceptor
import cn.obvonex.fabric.inspection.data.remote.UpdateService
import cn.obvonex.fabric.inspection.data.remote.inspectionGson
import dagger.Module
import dagger.Provides
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Module
object AppModule {
    @Provides @Singleton
    fun provideOkHttpClient(authInterceptor: AuthInterceptor): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(authInterceptor)
            .build()
    }

    @Provides @Singleton
    fun provideRetrofit(okHttpClient: OkHttpClient): Retrofit {
        return Retrofit.Builder()
            .baseUrl(System.getProperty("fabric.api.baseUrl", "https://fabric.example/api/"))
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(inspectionGson()))
            .build()
    }

    @Provides @Singleton
    fun provideApiService(retrofit: Retrofit): ApiService = retrofit.create(ApiService::class.java)

    @Provides @Singleton
    fun provideUpdateService(retrofit: Retrofit): UpdateService =
        retrofit.create(UpdateService::class.java)
}
