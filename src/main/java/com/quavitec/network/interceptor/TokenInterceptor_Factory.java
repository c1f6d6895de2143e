/*
 * Creates TokenInterceptor objects by constructor injection, passing in the IRequestResultHandler
 * taken from its provider.
 */
package com.quavitec.network.interceptor;

import com.quavitec.network.intf.IRequestResultHandler;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class TokenInterceptor_Factory implements Factory<TokenInterceptor> {
  private final Provider<IRequestResultHandler> requestResultHandlerProvider;

  public TokenInterceptor_Factory(
      Provider<IRequestResultHandler> requestResultHandlerProvider) {
    this.requestResultHandlerProvider = requestResultHandlerProvider;
  }

  @Override
  public TokenInterceptor get() {
    return newInstance(requestResultHandlerProvider.get());
  }

  public static TokenInterceptor_Factory create(
      Provider<IRequestResultHandler> requestResultHandlerProvider) {
    return new TokenInterceptor_Factory(requestResultHandlerProvider);
  }

  // This static method builds the interceptor directly from a given handler, without a provider;
  // get() delegates to it.
  public static TokenInterceptor newInstance(IRequestResultHandler requestResultHandler) {
    return new TokenInterceptor(requestResultHandler);
  }
}
