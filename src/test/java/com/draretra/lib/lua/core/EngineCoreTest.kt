package com.draretra.lib.lua.core

import android.app.Application
import com.draretra.backend.BackendStandIn
import com.draretra.lib.lua.TranslateControl
import com.draretra.lib.lua.azure.AzureHandler
import com.draretra.lib.lua.bridge.LuaCallMethod
import com.draretra.lib.lua.setUpSdk
import com.draretra.lib.lua.utils.MD5
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** J5 (config part), J15 and J18 against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class EngineCoreTest {
    private lateinit var app: Application
    private lateinit var backend: BackendStandIn
    private lateinit var url: String

    /**
     * The engine script lives under the app's cache dir. The first two tests use it to tell a
     * download from a copy of the bundled asset.
     */
    private val scriptFile get() = File(app.cacheDir, ".lua/cache_lua.trans")

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        backend = BackendStandIn()
        url = backend.start()
        setUpSdk(app, url)
        // Clearing here drops whatever setUpSdk logged, so only the config request under test can
        // make assetCopied true.
        ShadowLog.clear()
    }

    @After
    fun tearDown() {
        backend.close()
    }

    /**
     * Finds the copy from the bundled asset by searching the log message text, so the test depends
     * on that wording.
     */
    private fun assetCopied() = ShadowLog.getLogs().any { it.msg.contains("copy from assets") }

    @Test
    fun configFromNetworkAndEngineDownloadedWhenChecksumDiffers() {
        val cache = EngineConfigHelper.obtainCacheFile(app)
        cache.delete()
        scriptFile.parentFile!!.mkdirs()
        scriptFile.writeText("stale engine")

        val handler = runBlocking { EngineConfigHelper.requestConfig(app) }

        assertTrue(handler!!.isValid())
        // the network answer is cached whole
        val config = JSONObject(cache.readText())
        assertEquals(0, config.getInt("code"))
        val checksum = config.getJSONObject("data").getJSONObject("download").getString("file_checksum")
        // The downloaded file's MD5 matches the checksum, so the engine came from file_url and not
        // from the bundled copy.
        assertEquals(checksum, MD5.md5File(scriptFile))
        assertFalse(assetCopied())
    }

    @Test
    fun cachedConfigUsedThenRefreshed_bundledEngineWhenDownloadFails() {
        val cache = EngineConfigHelper.obtainCacheFile(app)
        cache.parentFile!!.mkdirs()
        cache.writeText(
            """{"code":0,"data":{"marker":"cached","engine":{"sdk":{},"lua":{}},
              "download":{"file_url":"$url/no-such-engine","file_checksum":"0"},
              "local_param":{"endpoint":"$url"}}}"""
        )
        scriptFile.delete()

        val handler = runBlocking { EngineConfigHelper.requestConfig(app) }

        assertTrue(handler!!.isValid())
        // The "marker" field exists only in this cached config, so its presence shows the cached
        // config is the one in use.
        assertEquals("cached", EngineConfigHelper.requestConfigCache()!!.getJSONObject("data").optString("marker"))
        assertTrue(assetCopied())
        // After the failed download, the script must be byte-for-byte the bundled engines.trans.
        assertArrayEquals(app.assets.open("engines.trans").use { it.readBytes() }, scriptFile.readBytes())
        // the background refresh replaces the cached file with the backend's config
        val deadline = System.currentTimeMillis() + 10_000
        while (cache.readText().contains("marker") && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
        }
        assertFalse(cache.readText().contains("marker"))
        assertEquals(0, JSONObject(cache.readText()).getInt("code"))
    }

    @Test
    fun stsKeyReusedWhileValidAndFetchedAgainAfterExpiry() {
        val first = EngineConfigHelper.requestSTSKey("j18", "azure", "access_token")!!
        assertTrue(first.expire > 0)
        // the backend hands out a fresh token per request, so the same object means no request
        assertSame(first, EngineConfigHelper.requestSTSKey("j18", "azure", "access_token"))

        first.requestTime -= first.expire * 1000
        val renewed = EngineConfigHelper.requestSTSKey("j18", "azure", "access_token")!!
        assertNotEquals(first.token, renewed.token)
        assertSame(renewed, EngineSTSHelper.obtainValidApiKey("j18"))
    }

    @Test
    fun clearCacheEmptiesAudioFoldersAndResultCache() {
        val handler = runBlocking { EngineConfigHelper.requestConfig(app, needCache = true) }!!
        // Clearing first sets the size to zero before any files are written, so later sizes count
        // only this test's files.
        handler.clearCache()
        assertEquals(0f, handler.obtainDirCacheSize())

        val azureDir = File(AzureHandler.cachePath!!)
        val luaDir = File(LuaCallMethod.cachePath!!)
        // The two files give 100 + 50 = 150 bytes. b.wav sits in a subfolder, so the size must
        // count nested folders too.
        File(azureDir, "a.wav").writeBytes(ByteArray(100))
        File(luaDir, "sub").mkdirs()
        File(luaDir, "sub/b.wav").writeBytes(ByteArray(50))
        // The size stays at exactly 150, so this key-value entry does not count toward
        // obtainDirCacheSize.
        TranslateControl.kvCacheModel!!.put("k", "v")
        assertEquals(150f, handler.obtainDirCacheSize())

        handler.clearCache()

        assertEquals(0f, handler.obtainDirCacheSize())
        // clearCache empties the folders but leaves the folders themselves in place.
        assertTrue(azureDir.isDirectory && luaDir.isDirectory)
        assertNull(TranslateControl.kvCacheModel!!.get("k"))
    }
}
