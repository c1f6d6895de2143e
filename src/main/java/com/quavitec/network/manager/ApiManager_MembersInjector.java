/*
 * Fills the retrofit field of an existing ApiManager. The value comes either from the stored
 * provider via injectMembers() or from the argument to the static injectRetrofit(), which
 * ApiManager_Factory calls after construction.
 */
package com.quavitec.network.manager;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.QualifierMetadata;

import javax.inject.Provider;

import retrofit2.Retrofit;

@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ApiManager_MembersInjector implements MembersInjector<ApiManager> {
  private final Provider<Retrofit> retrofitProvider;

  public ApiManager_MembersInjector(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  public static MembersInjector<ApiManager> create(Provider<Retrofit> retrofitProvider) {
    return new ApiManager_MembersInjector(retrofitProvider);
  }

  @Override
  public void injectMembers(ApiManager instance) {
    // Each call asks the provider again rather than reusing the first Retrofit it received.
    injectRetrofit(instance, retrofitProvider.get());
  }

  @InjectedFieldSignature("com.quavitec.network.manager.ApiManager.retrofit")
  public static void injectRetrofit(ApiManager instance, Retrofit retrofit) {
    // This is a direct field write with no null check, so a null argument leaves the field null.
    instance.retrofit = retrofit;
  }
}
