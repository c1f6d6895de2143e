/*
 * Registers the OkHttpClient module with Hilt so it is installed in SingletonComponent.
 */
package hilt_aggregated_deps;

import dagger.hilt.processor.internal.aggregateddeps.AggregatedDeps;

@AggregatedDeps(
    components = "dagger.hilt.components.SingletonComponent",
    modules = "com.quavitec.network.OkHttpClient"
)
public class _com_quavitec_network_OkHttpClient {
}
