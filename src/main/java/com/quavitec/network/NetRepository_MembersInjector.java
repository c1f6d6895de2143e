/*
 * Writes an OkHttpConfig into the okHttpConfig field of an existing NetRepository. injectMembers()
 * takes the value from the stored provider, while the static injectOkHttpConfig() takes it as an
 * argument; NetRepository_Factory calls the static one right after construction.
 */
package com.quavitec.network;

import com.quavitec.network.config.OkHttpConfig;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.QualifierMetadata;

import javax.inject.Provider;

@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class NetRepository_MembersInjector implements MembersInjector<NetRepository> {
  private final Provider<OkHttpConfig> okHttpConfigProvider;

  public NetRepository_MembersInjector(Provider<OkHttpConfig> okHttpConfigProvider) {
    this.okHttpConfigProvider = okHttpConfigProvider;
  }

  public static MembersInjector<NetRepository> create(Provider<OkHttpConfig> okHttpConfigProvider) {
    return new NetRepository_MembersInjector(okHttpConfigProvider);
  }

  @Override
  public void injectMembers(NetRepository instance) {
    // The provider is asked on every call, so each injection gets whatever config the provider
    // hands out at that moment rather than a value kept from an earlier call.
    injectOkHttpConfig(instance, okHttpConfigProvider.get());
  }

  @InjectedFieldSignature("com.quavitec.network.NetRepository.okHttpConfig")
  public static void injectOkHttpConfig(NetRepository instance, OkHttpConfig okHttpConfig) {
    // This is a plain field write with no null check, so a null argument leaves the field null.
    instance.okHttpConfig = okHttpConfig;
  }
}
