/*
 * Builds ApiManager for Dagger in two steps: a no-argument construction, then injection of the
 * retrofit field through ApiManager_MembersInjector. The Retrofit instance is taken from the
 * provider on each get().
 */
package com.quavitec.network.manager;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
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
public final class ApiManager_Factory implements Factory<ApiManager> {
  private final Provider<Retrofit> retrofitProvider;

  public ApiManager_Factory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public ApiManager get() {
    ApiManager instance = newInstance();
    // newInstance() alone does not set retrofit, so without this step the returned ApiManager
    // would have no Retrofit to work with.
    ApiManager_MembersInjector.injectRetrofit(instance, retrofitProvider.get());
    return instance;
  }

  public static ApiManager_Factory create(Provider<Retrofit> retrofitProvider) {
    return new ApiManager_Factory(retrofitProvider);
  }

  public static ApiManager newInstance() {
    return new ApiManager();
  }
}
