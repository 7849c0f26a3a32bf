package ru.tordetro.dating.api

import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import java.util.concurrent.TimeUnit

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiService {
    // The system property "dating.api.url" points the app at another server, such as a local replacement.
    private val BASE_URL = System.getProperty("dating.api.url", "https://api.example/dating_api/")
    
    val authService: AuthService by lazy {
        // Настраиваем логгирование для отладки: тела запросов с токенами пишутся в лог, только если
        // разработчик включил тег (adb shell setprop log.tag.ApiService DEBUG)
        val loggingInterceptor = HttpLoggingInterceptor().apply {
            level = if (Log.isLoggable("ApiService", Log.DEBUG)) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        }
        
        // Настраиваем OkHttpClient с таймаутами
        val okHttpClient = OkHttpClient.Builder()
            .addInterceptor(loggingInterceptor)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
        
        // Создаем Retrofit с Gson конвертером
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(AuthService::class.java)
    }
}
