/*
 * Sets up the shared networking layer: one OkHttpClient and one Retrofit instance live in the
 * companion, and base URLs for three backends are picked by IN_DEVELOPMENT. A request first passes
 * the application interceptors in the order they were added: language, local-server redirect,
 * logging, then any authentication interceptor that newRequest adds later. UserAgentInterceptor
 * runs last, as a network interceptor. httpClient, retrofit and their builders are mutable shared
 * state that newRequest rebuilds when given a token. The remaining helpers turn strings and
 * content Uris into multipart parts.
 */
package com.lorvolia.base.data.remote

import android.content.Context
import android.net.Uri
import android.util.Log
import com.lorvolia.base.core.BaseActivity
import com.lorvolia.base.core.enums.HttpCode
import com.lorvolia.base.utils.FileUtils
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class ApiManger {

    companion object {
        private const val VERSION = "/api/"
        private val IN_DEVELOPMENT = false
        val DEBUG_DATA: Boolean
            get() {
                return false
            }
        private val IN_STAGING_PUBLIC = false
        /**
         * With IN_DEVELOPMENT false, the port is 3000, so BASE_URL_C19_API becomes the production
         * host followed by ":3000/api/".
         */
        private val PORT_C19 = if (IN_DEVELOPMENT) 3002 else 3000
        const val BASE_URL_COMMS_SERVER = "https://comms.example"
        private val BASE_URL_C19_API: String =
            "${if (IN_DEVELOPMENT) if (IN_STAGING_PUBLIC) "http://203.0.113.10" else "http://10.10.1.171" else "https://c19.example"}:$PORT_C19$VERSION"
        /**
         * Asset URLs only append a path to the API base, so they always share its host, port and
         * "/api/" prefix.
         */
        val BASE_URL_ASSETS: String = "$BASE_URL_C19_API${"app-assets/image/"}"
        val BASE_URL_ASSETS_SPLASH: String = "$BASE_URL_C19_API${"app-assets/splash/"}"

        /**
         * In production the port is 443, and it is still written explicitly into the URL string.
         */
        private val PORT_MOVE = if (IN_DEVELOPMENT) 3003 else 443
        val BASE_URL_MOVE_API: String =
            "${if (IN_DEVELOPMENT) "http://192.168.1.160" else "https://move.example"}:$PORT_MOVE$VERSION"
        val BASE_URL_MOVE_ASSETS: String = "$BASE_URL_MOVE_API${"app-assets/image/"}"

        private val PORT_SHOPPING = if (IN_DEVELOPMENT) 3004 else 443
        val BASE_URL_SHOPPING_API: String =
            "${if (IN_DEVELOPMENT) "http://192.168.1.160" else "https://shopping.example"}:$PORT_SHOPPING$VERSION"
        val BASE_URL_SHOPPING_ASSETS: String =
            "$BASE_URL_SHOPPING_API${"app-assets/image/"}"

        private val logging: HttpLoggingInterceptor =
            HttpLoggingInterceptor().apply {
                // BODY logs full requests and responses only in development; NONE keeps logging
                // off otherwise.
                level = if (IN_DEVELOPMENT) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
            }
        /**
         * The builder is kept, not just the built client, so newRequest can add interceptors and
         * rebuild. The language parameter is added before the redirect and logging steps, so both
         * see the final URL.
         */
        private val httpClientBuilder: OkHttpClient.Builder = OkHttpClient.Builder()
            .addInterceptor(LanguageInterceptor())
            .addInterceptor(LocalServerInterceptor())
            .addInterceptor(logging)
            .addNetworkInterceptor(UserAgentInterceptor())
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)

        private var httpClient: OkHttpClient = httpClientBuilder.build()

        /**
         * Relative paths in service interfaces resolve against the C19 base, whichever client is
         * attached.
         */
        private val retrofitBuilder: Retrofit.Builder = Retrofit.Builder()
            .baseUrl(BASE_URL_C19_API)
            .client(httpClient)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())

        private var retrofit: Retrofit = retrofitBuilder.build()

        /**
         * UserAgentInterceptor reads this on every request, so setUserAgent affects later calls
         * without rebuilding the client.
         */
        private var userAgentValue = "Android"

        fun setUserAgent(uAgent: String) {
            userAgentValue = uAgent
        }

        /**
         * With a null token, the service comes from the current retrofit unchanged. With a token,
         * the client is rebuilt first and then Retrofit is rebuilt around it, so the returned
         * service uses the new chain.
         */
        fun <T> newRequest(clazz: Class<T>, accessToken: String? = null): T {
            accessToken?.let {
                val interceptor = AuthenticationInterceptor(it)
                if (!httpClientBuilder.interceptors().contains(interceptor)) {
                    httpClientBuilder.addInterceptor(interceptor)
                    httpClient = httpClientBuilder.build()
                    retrofitBuilder.client(httpClient)
                    retrofit = retrofitBuilder.build()
                }
            }
            return retrofit.create(clazz)
        }

        /**
         * Sends the text as a multipart/form-data body, for use as a plain form field next to file
         * parts.
         */
        fun createPartFromString(content: String): RequestBody =
            content.toRequestBody(
                MultipartBody.FORM
            )

        fun prepareFilePart(
            context: Context,
            partName: String,
            fileUri: Uri
        ): MultipartBody.Part? {
            // Returns null when FileUtils cannot resolve the Uri. The media type falls back to
            // image/jpeg when the resolver has none, and the file's own name becomes the part's
            // filename.
            FileUtils.getFile(context, fileUri)?.let {
                val requestFile: RequestBody =
                    it.asRequestBody(
                        (context.contentResolver.getType(fileUri) ?: "image/jpeg").toMediaTypeOrNull()
                    )
                return MultipartBody.Part.createFormData(partName, it.name, requestFile)
            }
            return null
        }
    }

    class UserAgentInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response =
            chain.proceed(
                chain.request().newBuilder().header("User-Agent", userAgentValue).build()
            )
    }

    class AuthenticationInterceptor(private val authToken: String) : Interceptor {
        private val exemptedApis: ArrayList<String> =
            arrayListOf("login", "signup", "verifyPhone")

        override fun intercept(chain: Interceptor.Chain): Response {
            val original: Request = chain.request()
            val builder: Request.Builder = original
                .newBuilder()
                .header("Authorization", "Bearer $authToken")
            val response: Response = chain.proceed(builder.build())
            // The original response is always returned, whatever the refresh branch does; the lock
            // only serialises the refresh step across requests.
            if (response.code == HttpCode.UNAUTHORIZED.code) {
                synchronized(httpClient)
                {
                    // Integer division maps a whole status class to one digit: 401 / 100 = 4, so
                    // any 4xx from the refresh lands in this branch.
                    when (refreshToken() / 100) {
                        4 -> {
                            // this call has been returned 401, client refresh token failed
                            if (!isExemptedApi(response)) {
                                Log.d("ApiManager", "Need to logout")
                            }
                        }
                    }
                }
            }
            return response
        }

        /**
         * checks exemptedApis array to find a matching key
         * @return boolean
         */
        private fun isExemptedApi(response: Response): Boolean {
            // A plain substring match on the full URL, query included, so "/api/users/login?x=1"
            // counts as exempt.
            val url: String = response.request.url.toString()
            for (exempt in exemptedApis) {
                if (url.contains(exempt)) {
                    return true
                }
            }
            return false
        }

        // Token refresh is not implemented; always reports 401.
        private fun refreshToken(): Int {
            return HttpCode.UNAUTHORIZED.code
        }
    }

    /**
     * The system property "stub.backend" sends every request to the server it names (such as
     * http://127.0.0.1:8090), with its own host as the first path
     * segment (https://c19.example:3000/api/users -> http://127.0.0.1:8090/c19.example/api/users).
     */
    class LocalServerInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            // If the property is unset or not a valid HTTP URL, the request passes through
            // untouched.
            val server = System.getProperty("stub.backend")?.toHttpUrlOrNull() ?: return chain.proceed(request)
            val url = request.url.newBuilder()
                .scheme(server.scheme).host(server.host).port(server.port)
                .encodedPath("/" + request.url.host + request.url.encodedPath)
                .build()
            return chain.proceed(request.newBuilder().url(url).build())
        }
    }

    class LanguageInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val url: String = request.url.toUrl().toString()
            // The check runs on the whole URL string, so any existing "lang=" substring anywhere
            // stops a second lang parameter being added.
            if (!url.contains("lang=")) {
                val httpUrl = request
                    .url
                    .newBuilder()
                    .addQueryParameter("lang", BaseActivity.CURRENT_LANG)
                    .build()
                val newRequest = request
                    .newBuilder()
                    .url(httpUrl)
                    .build()
                return chain.proceed(newRequest)
            }
            return chain.proceed(request)
        }
    }
}
