/*
 * Supplies an OkHttpConfig for Dagger. It pulls five dependencies from its providers (an okhttp3
 * client, an IRequestResultHandler, an ITokenRequest, an ISkipToLogin and a list of UrlBean base
 * URLs) and passes them to provideOkHttpConfig on the OkHttpClient module in this package. It
 * rejects a null result before handing the config back. get() repeats the whole call each time, so
 * whether the same config comes back depends on the module method.
 */
package com.quavitec.network;

import com.quavitec.network.bean.UrlBean;
import com.quavitec.network.config.OkHttpConfig;
import com.quavitec.network.intf.IRequestResultHandler;
import com.quavitec.network.intf.ISkipToLogin;
import com.quavitec.network.intf.ITokenRequest;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import java.util.ArrayList;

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
public final class OkHttpClient_ProvideOkHttpConfigFactory implements Factory<OkHttpConfig> {
  // The full okhttp3 name is needed because the simple name OkHttpClient in this package refers to
  // the module class called in provideOkHttpConfig below.
  private final Provider<okhttp3.OkHttpClient> okHttpClientProvider;

  private final Provider<IRequestResultHandler> requestResultHandlerProvider;

  private final Provider<ITokenRequest> tokenRequestProvider;

  private final Provider<ISkipToLogin> skipToLoginProvider;

  private final Provider<ArrayList<UrlBean>> baseUrlProvider;

  public OkHttpClient_ProvideOkHttpConfigFactory(Provider<okhttp3.OkHttpClient> okHttpClientProvider,
      Provider<IRequestResultHandler> requestResultHandlerProvider,
      Provider<ITokenRequest> tokenRequestProvider, Provider<ISkipToLogin> skipToLoginProvider,
      Provider<ArrayList<UrlBean>> baseUrlProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
    this.requestResultHandlerProvider = requestResultHandlerProvider;
    this.tokenRequestProvider = tokenRequestProvider;
    this.skipToLoginProvider = skipToLoginProvider;
    this.baseUrlProvider = baseUrlProvider;
  }

  @Override
  public OkHttpConfig get() {
    // Java evaluates arguments left to right, so the providers are called in parameter order, and
    // any dependency they build is created in that order.
    return provideOkHttpConfig(okHttpClientProvider.get(), requestResultHandlerProvider.get(), tokenRequestProvider.get(), skipToLoginProvider.get(), baseUrlProvider.get());
  }

  public static OkHttpClient_ProvideOkHttpConfigFactory create(
      Provider<okhttp3.OkHttpClient> okHttpClientProvider,
      Provider<IRequestResultHandler> requestResultHandlerProvider,
      Provider<ITokenRequest> tokenRequestProvider, Provider<ISkipToLogin> skipToLoginProvider,
      Provider<ArrayList<UrlBean>> baseUrlProvider) {
    return new OkHttpClient_ProvideOkHttpConfigFactory(okHttpClientProvider, requestResultHandlerProvider, tokenRequestProvider, skipToLoginProvider, baseUrlProvider);
  }

  public static OkHttpConfig provideOkHttpConfig(okhttp3.OkHttpClient okHttpClient,
      IRequestResultHandler requestResultHandler, ITokenRequest tokenRequest,
      ISkipToLogin skipToLogin, ArrayList<UrlBean> baseUrl) {
    // checkNotNullFromProvides throws a NullPointerException if the module method returns null, so
    // callers never receive a null config from this path.
    return Preconditions.checkNotNullFromProvides(OkHttpClient.INSTANCE.provideOkHttpConfig(okHttpClient, requestResultHandler, tokenRequest, skipToLogin, baseUrl));
  }
}
