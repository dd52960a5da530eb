/*
 * Loads one X.509 certificate from a raw resource into an in-memory key store, turns it into a
 * trust manager, and builds an OkHttp client from it that later calls reuse.
 */
package com.wellemex.voice

import android.content.Context
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

/** Builds and caches an OkHttp client that trusts only the CA bundled as
 *  R.raw.ca, not the system trust store. */
object Tls {
    @Volatile private var cached: OkHttpClient? = null

    fun client(ctx: Context): OkHttpClient {
        // After the first successful build, this returns the stored client without reading the
        // resource again.
        cached?.let { return it }
        val ks = KeyStore.getInstance(KeyStore.getDefaultType())
        // Loading with null arguments creates an empty store, which must happen before any entry
        // is added.
        ks.load(null, null)
        ctx.resources.openRawResource(R.raw.ca).use { input ->
            val cf = CertificateFactory.getInstance("X.509")
            val cert = cf.generateCertificate(input)
            ks.setCertificateEntry("tankvoice-ca", cert)
        }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tmf.init(ks)
        // first() throws if the factory yields no X509TrustManager.
        val trust = tmf.trustManagers.filterIsInstance<X509TrustManager>().first()
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(null, arrayOf<TrustManager>(trust), null)
        val c = OkHttpClient.Builder()
            .sslSocketFactory(ssl.socketFactory, trust)
            .build()
        // This is stored only after every step succeeds, so a failed build leaves the field null
        // and the next call tries again.
        cached = c
        return c
    }
}
