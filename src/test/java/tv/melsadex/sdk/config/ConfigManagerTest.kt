package tv.melsadex.sdk.config

import android.content.Context
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.melsadex.sdk.network.HttpCall
import tv.melsadex.sdk.network.HttpResponse
import tv.melsadex.sdk.network.http.impl.DefaultHttpClient
import tv.melsadex.sdk.network.http.impl.request.DefaultBuilder

@RunWith(RobolectricTestRunner::class)
class ConfigManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("MelsadexConfigFile", Context.MODE_PRIVATE)

    @Test
    fun bundledDefaultIsUsedAndCachedWhenNothingIsCached() {
        val config = ConfigManager.getConfig(context)

        assertEquals("http://127.0.0.1:8089/lib-js.zip", config.libJsEndpoint?.url)
        assertNotNull(config.collector)
        assertNotNull(prefs.getString("Config", null))
    }

    @Test
    fun cachedConfigWins() {
        prefs.edit().putString("Config", """{"libJsEndpoint":{"url":"http://127.0.0.1:1/cached.zip"}}""").commit()

        assertEquals("http://127.0.0.1:1/cached.zip", ConfigManager.getConfig(context).libJsEndpoint?.url)
    }

    @Test
    fun remoteConfigBodyIsCached() {
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody("""{"collector":{"sampleRate":0.5,"url":"http://127.0.0.1:1/remote"}}"""))
        val done = CountDownLatch(1)
        val callback = ConfigManager.RemoteConfigCallback(context)
        DefaultHttpClient().newCall(DefaultBuilder().url(server.url("/remote_config.json").toString()).build())
            .enqueue(object : tv.melsadex.sdk.network.HttpCallback {
                override fun onSuccess(call: HttpCall, response: HttpResponse) = callback.onSuccess(call, response).also { done.countDown() }
                override fun onFailure(call: HttpCall, exception: Exception) = callback.onFailure(call, exception)
            })
        done.await(5, TimeUnit.SECONDS)
        server.shutdown()

        val config = ConfigManager.getConfig(context)
        assertEquals("http://127.0.0.1:1/remote", config.collector?.url)
        assertEquals(0.5, config.collector!!.sampleRate, 0.0)
    }
}
