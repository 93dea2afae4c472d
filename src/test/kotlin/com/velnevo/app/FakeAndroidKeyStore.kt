/*
 * Registers a JCA provider named "AndroidKeyStore" that offers a KeyStore of that type and an
 * "AES" KeyGenerator. Both are backed by one process-wide map from alias to secret key. The
 * generator takes its alias by reflection from the parameter spec passed to init, makes a random
 * key and files it under that alias, and the store then returns it by alias. Because the map
 * belongs to the object, keys stay shared across Store instances and across tests in the same JVM.
 * install must run before app code asks the JCA for either service.
 */
package com.velnevo.app

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Stand-in for the phone's Android Keystore, which Robolectric lacks: an in-memory provider named
 * "AndroidKeyStore" with a KeyStore and an AES KeyGenerator that stores each key under the alias
 * of its KeyGenParameterSpec. The tests and the README's launcher register it before the app starts.
 */
object FakeAndroidKeyStore {
    /**
     * A concurrent map, because the app's key work may run on several threads at once.
     */
    private val keys = ConcurrentHashMap<String, SecretKey>()

    fun install() {
        // Registers only once per JVM, so the rule's before() can call install for every test.
        if (java.security.Security.getProvider("AndroidKeyStore") != null) return
        java.security.Security.addProvider(object : Provider("AndroidKeyStore", "1.0", "test stand-in") {
            init {
                // Overriding newInstance hands back a new instance directly instead of letting the
                // JCA build one by class name.
                putService(object : Service(this, "KeyStore", "AndroidKeyStore", Store::class.java.name, null, null) {
                    override fun newInstance(p: Any?): Any = Store()
                })
                putService(object : Service(this, "KeyGenerator", "AES", AesGenerator::class.java.name, null, null) {
                    override fun newInstance(p: Any?): Any = AesGenerator()
                })
            }
        })
    }

    class Store : KeyStoreSpi() {
        /**
         * There is nothing to load: the keys already live in the shared map.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        /**
         * The password is ignored; the key is found by alias alone.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(keys.keys)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        /**
         * Only secret keys are kept, so every certificate and date lookup answers null.
         */
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        /**
         * Every key must be a SecretKey; any other key type fails at this cast.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key as SecretKey }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var alias = ""
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Any spec class with a getKeystoreAlias method works; a spec without one throws from
            // getMethod.
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
        }
        /**
         * Only initialisation with a parameter spec is supported, since that is the only way an
         * alias is supplied.
         */
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        /**
         * 32 random bytes form a 256-bit AES key; generating again under the same alias replaces
         * the earlier key.
         */
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, "AES").also { keys[alias] = it }
    }
}
