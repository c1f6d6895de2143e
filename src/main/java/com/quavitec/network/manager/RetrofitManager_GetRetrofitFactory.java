/*
 * Supplies a Retrofit instance for Dagger. It takes an OkHttpConfig from its provider, passes it
 * to getRetrofit on the RetrofitManager module, and rejects a null result.
 */
package com.quavitec.network.manager;

import com.quavitec.network.config.OkHttpConfig;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import retrofit2.Retrofit;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class RetrofitManager_GetRetrofitFactory implements Factory<Retrofit> {
  private final Provider<OkHttpConfig> httpConfigProvider;

  public RetrofitManager_GetRetrofitFactory(Provider<OkHttpConfig> httpConfigProvider) {
    this.httpConfigProvider = httpConfigProvider;
  }

  @Override
  public Retrofit get() {
    // Every call fetches a config from the provider and runs getRetrofit again with it. This
    // factory keeps no instance of its own between calls.
    return getRetrofit(httpConfigProvider.get());
  }

  public static RetrofitManager_GetRetrofitFactory create(
      Provider<OkHttpConfig> httpConfigProvider) {
    return new RetrofitManager_GetRetrofitFactory(httpConfigProvider);
  }

  public static Retrofit getRetrofit(OkHttpConfig httpConfig) {
    // checkNotNullFromProvides throws a NullPointerException when
    // RetrofitManager.INSTANCE.getRetrofit returns null, so a null Retrofit is never passed on.
    return Preconditions.checkNotNullFromProvides(RetrofitManager.INSTANCE.getRetrofit(httpConfig));
  }
}
