package com.ralbelor.api

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.ralbelor.ClickApplication
import com.ralbelor.api.models.he.Dispensation
import com.ralbelor.api.serializer.DateDeserializer
import com.ralbelor.api.serializer.DateSerializer
import com.ralbelor.api.serializer.DispensationSerializer
import com.ralbelor.app.UserInfo
import com.ralbelor.util.ActivityUtil
import com.ralbelor.util.NetworkUtil
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.Date

/**
 * Retrofit services of the customer's server, based at its URL + "api/". A service may be kept (the
 * repositories hold theirs for the life of the process), so the base is read at each request: a
 * service made before the customer changed reaches the new customer's server. Every request carries
 * the signed-in user's token (header x-access-token) unless it names one itself. Dates are read and
 * written by the app's Date (de)serializers, dispensations by DispensationSerializer.
 *
 * The registration calls name fixed hosts (backend.example, backend.app.example). When the customer
 * id is a server address (IPv4:port, as for a server on this machine), requests to those hosts go to
 * that server instead: scheme, host and port are taken from the customer URL, the path is kept.
 */
class RestClient private constructor() {

    private val gson: Gson = GsonBuilder()
        .registerTypeAdapter(Date::class.java, DateSerializer())
        .registerTypeAdapter(Date::class.java, DateDeserializer())
        .registerTypeAdapter(Dispensation::class.java, DispensationSerializer())
        .create()

    private val client: OkHttpClient = NetworkUtil.okHttpClient().newBuilder()
        .addInterceptor(Interceptor { chain ->
            val request = chain.request()
            val builder = request.newBuilder()
            val server = localServer()
            val customerApi = HttpUrl.parse(ActivityUtil.getCustomerUrl(ClickApplication.getInstance()) + "api/")
            if (request.url().host() == CUSTOMER_HOST && customerApi != null) {
                builder.url(customerApi.newBuilder()
                    .addEncodedPathSegments(request.url().encodedPath().removePrefix("/api/"))
                    .encodedQuery(request.url().encodedQuery())
                    .build())
            } else if (server != null && request.url().host() in FIXED_HOSTS) {
                builder.url(request.url().newBuilder()
                    .scheme(server.scheme())
                    .host(server.host())
                    .port(server.port())
                    .build())
            }
            val token = UserInfo.getAccessToken()
            if (!token.isNullOrEmpty() && request.header(TOKEN_HEADER) == null) {
                builder.header(TOKEN_HEADER, token)
            }
            chain.proceed(builder.build())
        })
        .build()

    /**
     * Based at a stand-in host that the interceptor replaces with the customer URL of the moment.
     */
    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl("http://$CUSTOMER_HOST/api/")
        .client(client)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .addCallAdapterFactory(RxJava3CallAdapterFactory.createSynchronous())
        .build()

    fun <T> createService(service: Class<T>): T = retrofit.create(service)

    fun <T> createBackendApiService(service: Class<T>): T = retrofit.create(service)

    /**
     * The customer's server when the customer id is an IPv4:port address, else null.
     */
    private fun localServer(): HttpUrl? {
        val context = ClickApplication.getInstance()
        if (!ActivityUtil.isServerAddress(context)) {
            return null
        }
        return ActivityUtil.getCustomerUrl(context)?.let { HttpUrl.parse(it) }
    }

    companion object {
        private const val TOKEN_HEADER = "x-access-token"
        private const val CUSTOMER_HOST = "customer.invalid"
        private val FIXED_HOSTS = setOf("backend.example", "backend.app.example")

        @Volatile
        private var instance: RestClient? = null

        fun getInstance(): RestClient =
            instance ?: synchronized(this) { instance ?: RestClient().also { instance = it } }
    }
}
