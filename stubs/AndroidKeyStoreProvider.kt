/*
 * Stand-in for the device's Android Keystore, which Robolectric lacks: a JCA provider named
 * "AndroidKeyStore" with an in-memory KeyStore, an AES KeyGenerator and an RSA KeyPairGenerator,
 * holding only what the library calls. Keys are made by the JDK's own generators; ciphers come
 * from the providers already installed. Tests register a new instance (fresh keys) and remove it.
 */
package com.payu.payuanalytics.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the Android Keystore") {
    private val storedEntries = Collections.synchronizedMap(mutableMapOf<String, KeyStore.Entry>())

    init {
        putService(StubService("KeyStore", "AndroidKeyStore") { MemoryKeyStore(storedEntries) })
        putService(StubService("KeyGenerator", "AES") { AesGenerator(storedEntries) })
        putService(StubService("KeyPairGenerator", "RSA") { RsaGenerator(storedEntries) })
    }

    private inner class StubService(type: String, algorithm: String, private val create: () -> Any) :
        Service(this, type, algorithm, AndroidKeyStoreProvider::class.java.name, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = create()
    }
}

private class MemoryKeyStore(private val entries: MutableMap<String, KeyStore.Entry>) : KeyStoreSpi() {
    /**
     * The stream and password are ignored here, while the Android Keystore accepts only a null
     * stream.
     */
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
    override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? = entries[alias]

    /**
     * Reading a key directly fails in this stub, while the Android Keystore returns it; only
     * entries read through getEntry work.
     */
    override fun engineGetKey(alias: String, password: CharArray?): Key? = throw UnsupportedOperationException()
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = throw UnsupportedOperationException()
    override fun engineGetCertificate(alias: String): Certificate? = throw UnsupportedOperationException()
    override fun engineGetCreationDate(alias: String): Date? = throw UnsupportedOperationException()
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException()
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineDeleteEntry(alias: String) = throw UnsupportedOperationException()
    override fun engineAliases(): Enumeration<String> = throw UnsupportedOperationException()
    override fun engineSize(): Int = throw UnsupportedOperationException()
    override fun engineIsKeyEntry(alias: String): Boolean = throw UnsupportedOperationException()
    override fun engineIsCertificateEntry(alias: String): Boolean = throw UnsupportedOperationException()
    override fun engineGetCertificateAlias(cert: Certificate): String? = throw UnsupportedOperationException()
    override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
}

/** A device's key spec names the alias the key is kept under; without one there is nothing to keep. */
private fun KeyGenParameterSpec?.aliasOrFail(): String = this?.keystoreAlias ?: throw IllegalStateException("not initialized with a KeyGenParameterSpec")

private class AesGenerator(private val entries: MutableMap<String, KeyStore.Entry>) : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        spec = params as KeyGenParameterSpec
    }

    override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()
    override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()

    override fun engineGenerateKey(): SecretKey {
        val alias = spec.aliasOrFail()
        // The key comes from SunJCE and can be exported, while Android Keystore keys give null
        // from getEncoded. The purposes, block modes and paddings in the spec are not enforced
        // here.
        val key = KeyGenerator.getInstance("AES", "SunJCE").apply { init(spec!!.keySize.takeIf { it > 0 } ?: 128) }.generateKey()
        entries[alias] = KeyStore.SecretKeyEntry(key)
        return key
    }
}

private class RsaGenerator(private val entries: MutableMap<String, KeyStore.Entry>) : KeyPairGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        spec = params as KeyGenParameterSpec
    }

    override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()

    override fun generateKeyPair(): KeyPair {
        val alias = spec.aliasOrFail()
        val pair = KeyPairGenerator.getInstance("RSA", "SunRsaSign").apply { initialize(spec!!.keySize.takeIf { it > 0 } ?: 2048) }.generateKeyPair()
        // A bare certificate that cannot verify stands in the chain, while the Android Keystore
        // gives the public key inside a self-signed X.509 certificate.
        entries[alias] = KeyStore.PrivateKeyEntry(pair.private, arrayOf(PublicKeyCertificate(pair.public)))
        return pair
    }
}

/** The least a PrivateKeyEntry's chain needs: a certificate that hands back the public key. */
private class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
    override fun getPublicKey() = key
    override fun getEncoded(): ByteArray = key.encoded
    override fun verify(key: PublicKey) = throw UnsupportedOperationException()
    override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException()
    override fun toString() = "PublicKeyCertificate($key)"
}
