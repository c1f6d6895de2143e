/*
 * Holds the app's shared OkHttp setup: a Hilt singleton module that builds an OkHttpConfig and a
 * process-wide list of base URLs, each tagged with an optional flag and a saved time.
 * provideOkHttpConfig wraps the injected client with the URL, token, log and progress
 * interceptors, checks the required inputs and starts initBaseUrl. initBaseUrl merges saved URLs
 * with the given ones in the background, and saveNewBaseUrl later adds or refreshes entries and
 * writes the whole list back to DataStoreUtils. Lookups through getBaseUrlByFlag pick the newest
 * entry for a flag, so saving a URL with the current time makes it the active one.
 */
package com.quavitec.network

import androidx.lifecycle.Observer

import com.bdtd.datastore.DataStoreUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.quavitec.common.utils.LogUtils
import com.quavitec.network.bean.UrlBean
import com.quavitec.network.config.OkHttpConfig
import com.quavitec.network.interceptor.LogInterceptor
import com.quavitec.network.interceptor.ProgressInterceptor
import com.quavitec.network.interceptor.TokenInterceptor
import com.quavitec.network.interceptor.UrlInterceptor
import com.quavitec.network.intf.IRequestResultHandler
import com.quavitec.network.intf.ISkipToLogin
import com.quavitec.network.intf.ITokenRequest
import com.quavitec.user.manager.TokenManager

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList

import javax.inject.Singleton

import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Des: okhttp客户端
 */
@InstallIn(SingletonComponent::class)
@Module
object OkHttpClient {
    /**
     * Shared by every caller and by the background load and save jobs; the copy-on-write list lets
     * those iterate while another thread adds or removes entries.
     */
    val baseUrlList = CopyOnWriteArrayList<UrlBean>()

    var retryExceptionList: CopyOnWriteArrayList<IOException> = CopyOnWriteArrayList()

    object ClientHolder {
        // Keyed by the caller's url key; holds at most one observer per key.
        private val progressObserverMap = HashMap<String, Observer<Int>>()
        private val gson = Gson()
        // Kept so that a newer save can cancel a still-pending older write.
        private var saveJob: Job? = null

        // Result of saveNewBaseUrl's scan, deciding how the list changes before it is persisted.
        enum class BaseUrlSaveType {
            NONE,
            UPDATE_MAIN_TIME,// 保存的主域名相同，只需要更新保存时间
            INSERT_MAIN,// 新域名，直接插入主域名
            UPDATE_FLAG_URL,// 非主域名，但是之前保存的是相同flag的域名
            INSERT_FLAG_URL // 非主域名，且之前没有保存过该flag的域名
        }

        //没有指定模块所使用的域名时，使用主域名
        val mainBaseUrl : UrlBean?
            get() {
                // Re-scans the list on every read, so a newer main URL takes effect at once.
                return getBaseUrlByFlag(null)
            }

        @Suppress("unused")
        fun getBaseUrlByFlag(flag: String?) : UrlBean? {
            // Because maxTime starts at 0 and the test is strict, an entry with savedTime 0 is
            // never returned, and on equal times the earlier entry wins: main entries at times 100
            // and 200 return the one at 200.
            var maxTime = 0L
            var index = -1
            baseUrlList.forEachIndexed { position, bean ->
              if (flag.isNullOrEmpty() == true) {
                  if (bean.flag.isNullOrEmpty()) { // 主域名
                      if (bean.savedTime > maxTime) {
                          maxTime = bean.savedTime
                          index = position
                      }
                  }
              } else {
                  if (flag.isNullOrEmpty() == false && flag == bean.flag) {
                      if (bean.savedTime > maxTime) {
                          maxTime = bean.savedTime
                          index = position
                      }
                  }
              }
            }

            // Null when nothing matches, including before initBaseUrl's job has filled the list.
            return if (index != -1) baseUrlList[index] else null
        }

        fun addProgressCallback(urlKey: String, observer: Observer<Int>) {
            // A second observer for the same key is ignored until removeProgressCallback clears
            // the first.
            if (progressObserverMap.containsKey(urlKey) == false) {
                progressObserverMap[urlKey] = observer
            }
        }

        fun removeProgressCallback(urlKey: String) {
            if (progressObserverMap.containsKey(urlKey)) {
                progressObserverMap.remove(urlKey)
            }
        }

        fun getProgressCallback(urlKey: String) : Observer<Int>? {
            return progressObserverMap[urlKey]
        }

        /**
         * 保存主域名
         */
        @DelicateCoroutinesApi
        @Suppress("unused")
        fun saveNewMainBaseUrl(baseUrl: String, isHttps: Boolean = false ) {
            // A null flag marks the entry as the main URL.
            saveNewBaseUrl(baseUrl, null,isHttps)
        }

        @DelicateCoroutinesApi
        @Suppress("unused")
        @Throws(IllegalArgumentException::class)
        fun saveNewBaseUrl(baseUrl: String, flag: String?,isHttps: Boolean = false) {
            LogUtils.e("[ClientHolder]", "[saveNewBaseUrl]: $baseUrl $flag $isHttps")

            var type : BaseUrlSaveType = BaseUrlSaveType.NONE
            var index = -1
            // The new URL in the stored form, so a URL is only ever matched as a whole.
            val newBaseUrl = UrlBean(baseUrl, 0L, isHttps).baseUrl
            if (flag == null) {
                // Only the first entry with a null flag is compared: with mains A then B, saving B
                // gives INSERT_MAIN and appends a new B, which then wins lookups by its newer
                // time.
                for ((i, urlBean) in baseUrlList.withIndex()) {
                    if (urlBean.flag == null) {
                        if (urlBean.baseUrl == newBaseUrl) {
                            type = BaseUrlSaveType.UPDATE_MAIN_TIME
                            index = i
                        } else {
                            type = BaseUrlSaveType.INSERT_MAIN
                        }
                        break
                    }
                }

                // Reached when no main entry exists yet, including on an empty list.
                if (type == BaseUrlSaveType.NONE) {
                    type = BaseUrlSaveType.INSERT_MAIN
                }

            } else {

                // 不能跟主域名相同
                for (urlBean in baseUrlList) {
                    // Any main entry with the same URL rejects the flagged URL with
                    // IllegalArgumentException.
                    if (urlBean.flag == null && urlBean.baseUrl == newBaseUrl) {
                        throw IllegalArgumentException("not allow that base url equals main base url")
                    }
                }

                // If several entries carry this flag, the last one with a different URL is the one
                // replaced.
                for ((i, urlBean) in baseUrlList.withIndex()) {
                    if (urlBean.flag != null && flag == urlBean.flag) {
                        if (urlBean.baseUrl == newBaseUrl) {
                        } else {
                            type = BaseUrlSaveType.UPDATE_FLAG_URL
                            index = i
                        }
                    }
                }

                // An entry already saved with this flag and URL leaves the type NONE: nothing to save.
                if (type == BaseUrlSaveType.NONE && baseUrlList.none { it.flag == flag }) {
                    type = BaseUrlSaveType.INSERT_FLAG_URL
                }
            }
            LogUtils.e("[ClientHolder]", "[saveNewBaseUrl]: insert type $type update index $index")

            // Each branch except UPDATE_MAIN_TIME stamps a fresh entry with the current time so
            // getBaseUrlByFlag picks it next.
            when (type) {
                BaseUrlSaveType.UPDATE_MAIN_TIME -> {
                    baseUrlList[index].savedTime = System.currentTimeMillis()
                }

                BaseUrlSaveType.INSERT_MAIN -> {
                    baseUrlList.add(UrlBean(baseUrl, System.currentTimeMillis(), flag, isHttps))
                }

                BaseUrlSaveType.UPDATE_FLAG_URL -> {
                    // Removing and appending moves the replaced flag entry to the end of the list.
                    baseUrlList.removeAt(index)
                    baseUrlList.add(UrlBean(baseUrl, System.currentTimeMillis(), flag, isHttps))
                }

                BaseUrlSaveType.INSERT_FLAG_URL -> {
                    baseUrlList.add(UrlBean(baseUrl, System.currentTimeMillis(), flag, isHttps))
                }

                BaseUrlSaveType.NONE -> {
                    // Nothing changed, so the stored list is left as it is.
                    return
                }
            }

            // The job writes baseUrlList as it stands when the job runs, so the latest edits are
            // what get persisted.
            saveJob?.cancel()
            saveJob = GlobalScope.launch(Dispatchers.IO) {
                DataStoreUtils.instance.putValue(OkHttpConfig.KEY_PREFERENCE_BASE_URL, baseUrlList)
                LogUtils.e(
                    "[ClientHolder]",
                    "[saveNewBaseUrl]: $baseUrlList"
                )
            }
        }

        /**
         * 初始化域名列表，合并已保存的域名与传入的域名
         */
        @DelicateCoroutinesApi
        fun initBaseUrl(urlBeans: List<UrlBean>) {
            val start = System.currentTimeMillis()
            // Runs on the IO dispatcher and returns at once; until the job finishes, lookups see
            // whatever the list held before, possibly nothing.
            GlobalScope.launch (Dispatchers.IO) {
                // 初始化时，如果token请求标志仍在，直接重置
                val isRequesting = TokenManager.instance.getTokenRequesting()
                if (isRequesting) {
                    TokenManager.instance.resetTokenRequestFlag()
                }
                // The saved list comes back as a string, empty when nothing was ever stored, and
                // is parsed below as JSON.
                val saveUrls = DataStoreUtils.instance.getValue(OkHttpConfig.KEY_PREFERENCE_BASE_URL, "")
                LogUtils.e(
                    "[ClientHolder]",
                    "[initBaseUrl]: save base urls is empty ${saveUrls.isEmpty()}"
                )
                if (saveUrls.isEmpty()) { // 如果未保存过域名数据，直接将构造config时传递的域名保存
                    // The list is not cleared first, so entries already added in memory stay ahead
                    // of the given ones.
                    baseUrlList.addAll(urlBeans)
                    DataStoreUtils.instance.putValue(OkHttpConfig.KEY_PREFERENCE_BASE_URL, baseUrlList)
                } else {
                    // Saved entries replace the in-memory list, keeping their saved times, so
                    // previously chosen URLs win over defaults.
                    baseUrlList.clear()
                    baseUrlList.addAll(
                        gson.fromJson(
                        saveUrls,
                        object : TypeToken<List<UrlBean>>() {}.type
                    ))
                    LogUtils.e("[ClientHolder]", "[initBaseUrl]: already save base urls $baseUrlList")
                    for (bean in urlBeans) {
                        LogUtils.e("[ClientHolder]", "[initBaseUrl]: will check base url $bean")
                        // Matching uses UrlBean equality; a given bean that is not found is
                        // appended and saved with the rest.
                        val index = baseUrlList.indexOf(bean)
                        if (index == -1) {
                            baseUrlList.add(bean)
                        }
                    }

                    DataStoreUtils.instance.putValue(OkHttpConfig.KEY_PREFERENCE_BASE_URL, baseUrlList)
                }

                LogUtils.e(
                    "[ClientHolder]",
                    "[initBaseUrl]: $baseUrlList"
                )
            }
            // Measures only launching the job, not the load itself.
            LogUtils.e(
                "[ClientHolder]",
                "[initBaseUrl]: execute time ${System.currentTimeMillis() - start}"
            )
        }
    }

    @Singleton
    @Provides
    fun provideOkHttpConfig(
        okHttpClient: okhttp3.OkHttpClient?,
        requestResultHandler: IRequestResultHandler?,
        tokenRequest: ITokenRequest?,
        skipToLogin: ISkipToLogin?,
        baseUrl: ArrayList<UrlBean>?
    ): OkHttpConfig {
        val builder = OkHttpConfig.Builder()
        if (okHttpClient != null) {
            // OkHttp runs application interceptors in the order added, so requests pass
            // UrlInterceptor first and ProgressInterceptor last.
            builder.setHttpClient(
                okHttpClient.newBuilder()
                    .addInterceptor(UrlInterceptor())
                    .addInterceptor(TokenInterceptor(requestResultHandler))
                    .addInterceptor(LogInterceptor())
                    .addInterceptor(ProgressInterceptor())
                    .build()
            )

        } else {
            // The HTTP client and the result handler are required; the token request and
            // skip-to-login handlers are optional.
            throw IllegalStateException("please provide okhttp client")
        }

        if (requestResultHandler != null) {
            builder.setRequestResultHandler(requestResultHandler)
        } else {
            throw IllegalStateException("please provide request result handler")
        }

        if (tokenRequest != null) {
            builder.setTokenRequest(tokenRequest)
        }

        if (skipToLogin != null) {
            builder.setSkipLogin(skipToLogin)
        }
        // The URL load starts here, before the config is built, and runs in the background.
        if (baseUrl == null || baseUrl.isEmpty()) {
            throw IllegalStateException("please provide at least one base url")
        } else {
            ClientHolder.initBaseUrl(baseUrl)
        }
        // TokenManager gets the built config's token request, which is null when none was
        // provided.
        return builder.build().also { TokenManager.instance.tokenRequest = it.tokenRequest }
    }


}
