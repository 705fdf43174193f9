/*
 * Persists a username and password in private SharedPreferences and reads them back, storing each
 * value as a prefixed string that records how it was written. On API 23 and up, encode encrypts
 * with an AES-GCM key held in the Android Keystore and stores IV plus ciphertext as Base64 behind
 * ENCRYPTED_PREFIX. Below that, or if encryption fails, it stores plain Base64 behind
 * LEGACY_PREFIX. restore checks the session flag and decodes both fields by prefix, and clear
 * wipes the preferences and then the key.
 */
package com.zalrevan.app.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class SessionStore(context: Context) {
    private val appContext = context.applicationContext
    private val preferences: SharedPreferences =
        appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Blank input is refused before anything is written. commit writes synchronously and reports
     * whether it succeeded, and a thrown exception also yields false.
     */
    fun save(username: String, password: String): Boolean {
        if (username.isBlank() || password.isBlank()) {
            return false
        }

        return runCatching {
            preferences.edit()
                .putString(KEY_USERNAME, encode(username))
                .putString(KEY_PASSWORD, encode(password))
                .putBoolean(KEY_SESSION_ACTIVE, true)
                .commit()
        }.getOrDefault(false)
    }

    /**
     * If reading the flag throws, for example because the key holds a non-boolean value, this
     * falls back to whether the key exists at all.
     */
    fun hasSavedSession(): Boolean = runCatching {
        preferences.getBoolean(KEY_SESSION_ACTIVE, false)
    }.getOrElse {
        preferences.contains(KEY_SESSION_ACTIVE)
    }

    /**
     * Returns null when the flag is false, when either field is missing or decodes to blank, or
     * when decoding throws, such as after the keystore key has been deleted.
     */
    fun restore(): Credentials? = runCatching {
        // This return exits restore itself, because runCatching is inline.
        if (!preferences.getBoolean(KEY_SESSION_ACTIVE, false)) {
            return null
        }

        val username = preferences.getString(KEY_USERNAME, null)?.let(::decode).orEmpty()
        val password = preferences.getString(KEY_PASSWORD, null)?.let(::decode).orEmpty()

        if (username.isBlank() || password.isBlank()) {
            null
        } else {
            Credentials(username = username, password = password)
        }
    }.getOrNull()

    /**
     * Copies restored credentials into ApiClient. When this returns false, ApiClient is left
     * unchanged.
     */
    fun restoreIntoApiClient(): Boolean {
        val credentials = restore() ?: return false
        ApiClient.username = credentials.username
        ApiClient.password = credentials.password
        return true
    }

    /**
     * Each step is wrapped separately, so a failure while wiping preferences still lets the key
     * deletion run. Once the key is gone, no value written behind ENCRYPTED_PREFIX can be
     * decrypted.
     */
    fun clear() {
        runCatching {
            preferences.edit().clear().commit()
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            runCatching {
                val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
                if (keyStore.containsAlias(KEY_ALIAS)) {
                    keyStore.deleteEntry(KEY_ALIAS)
                }
            }
        }
    }

    /**
     * Without the keystore path on older Android, or when any encryption step throws, the value
     * falls back to Base64 of its UTF-8 bytes.
     */
    private fun encode(value: String): String {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return LEGACY_PREFIX + Base64.encodeToString(value.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        }

        return runCatching {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // The key requires randomized encryption, so no IV is passed here. The cipher chooses
            // one, and it is read back from cipher.iv.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
            val encrypted = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
            // Stored payload: IV followed by the ciphertext
            val payload = ByteArray(cipher.iv.size + encrypted.size)
            System.arraycopy(cipher.iv, 0, payload, 0, cipher.iv.size)
            System.arraycopy(encrypted, 0, payload, cipher.iv.size, encrypted.size)
            ENCRYPTED_PREFIX + Base64.encodeToString(payload, Base64.NO_WRAP)
        }.getOrElse {
            LEGACY_PREFIX + Base64.encodeToString(value.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        }
    }

    /**
     * Values with neither prefix are returned as stored. Bad Base64 or a failed decryption throws
     * to the caller.
     */
    private fun decode(value: String): String = when {
        value.startsWith(ENCRYPTED_PREFIX) -> decrypt(value.removePrefix(ENCRYPTED_PREFIX))
        value.startsWith(LEGACY_PREFIX) -> Base64.decode(
            value.removePrefix(LEGACY_PREFIX),
            Base64.NO_WRAP
        ).toString(Charsets.UTF_8)
        else -> value
    }

    private fun decrypt(encodedPayload: String): String {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            error("Encrypted session is not supported on this Android version")
        }

        val payload = Base64.decode(encodedPayload, Base64.NO_WRAP)
        // The payload must hold the 12-byte IV and at least one more byte. For example, a 33-byte
        // payload splits into bytes 0 to 11 as the IV and 21 encrypted bytes that end with the
        // 128-bit GCM tag.
        require(payload.size > GCM_IV_LENGTH_BYTES) { "Invalid encrypted session" }

        val iv = payload.copyOfRange(0, GCM_IV_LENGTH_BYTES)
        val encrypted = payload.copyOfRange(GCM_IV_LENGTH_BYTES, payload.size)

        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(
            Cipher.DECRYPT_MODE,
            existingKey(),
            GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv)
        )

        return cipher.doFinal(encrypted).toString(Charsets.UTF_8)
    }

    /**
     * Unlike getOrCreateKey, this never generates a key, because a new key could not decrypt
     * values stored under the old one.
     */
    private fun existingKey(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
        return keyStore.getKey(KEY_ALIAS, null) as? SecretKey
            ?: error("Session key temporarily unavailable")
    }

    /**
     * Reuses the stored key when one exists so that earlier values stay readable. Otherwise it
     * generates an AES key inside the Android Keystore, limited to GCM with no padding.
     */
    private fun getOrCreateKey(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            ANDROID_KEY_STORE
        )
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build()
        generator.init(spec)
        return generator.generateKey()
    }

    data class Credentials(
        val username: String,
        val password: String
    )

    companion object {
        private const val PREFERENCES_NAME = "zalrevan_session_v1"
        private const val KEY_USERNAME = "username"
        private const val KEY_PASSWORD = "password"
        private const val KEY_SESSION_ACTIVE = "session_active"

        private const val ANDROID_KEY_STORE = "AndroidKeyStore"
        private const val KEY_ALIAS = "zalrevan_persistent_session_key"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val GCM_TAG_LENGTH_BITS = 128
        private const val GCM_IV_LENGTH_BYTES = 12
        private const val ENCRYPTED_PREFIX = "enc1:"
        private const val LEGACY_PREFIX = "local1:"
    }
}
