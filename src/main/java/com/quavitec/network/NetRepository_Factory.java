/*
 * Builds NetRepository objects for Dagger. get() constructs one with the no-argument constructor,
 * then sets its okHttpConfig field through NetRepository_MembersInjector, so the object it returns
 * already holds its config.
 */
package com.quavitec.network;

import com.quavitec.network.config.OkHttpConfig;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class NetRepository_Factory implements Factory<NetRepository> {
  private final Provider<OkHttpConfig> okHttpConfigProvider;

  public NetRepository_Factory(Provider<OkHttpConfig> okHttpConfigProvider) {
    this.okHttpConfigProvider = okHttpConfigProvider;
  }

  // Each call builds a new object and asks the provider for a config again; this method does not
  // apply the singleton scope recorded above.
  @Override
  public NetRepository get() {
    NetRepository instance = newInstance();
    // newInstance() leaves okHttpConfig unset, so this step must run before the object is
    // returned.
    NetRepository_MembersInjector.injectOkHttpConfig(instance, okHttpConfigProvider.get());
    return instance;
  }

  public static NetRepository_Factory create(Provider<OkHttpConfig> okHttpConfigProvider) {
    return new NetRepository_Factory(okHttpConfigProvider);
  }

  public static NetRepository newInstance() {
    return new NetRepository();
  }
}
