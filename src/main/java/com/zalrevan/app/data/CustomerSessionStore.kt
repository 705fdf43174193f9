/*
 * Keeps a customer's auth token and profile fields in private shared preferences, with the token
 * wrapped rather than stored as typed. save writes everything in one commit and sets an active
 * flag. restore and token return data only while that flag is set and the token decodes to
 * non-blank text. On API 23+ the token is sealed with a keystore AES-GCM key, otherwise it is
 * Base64 only, and a prefix tells decode which path to take.
 */
package com.zalrevan.app.data

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class CustomerSessionStore(
    context: Context
) {
    private val preferences = context.applicationContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE
    )

    /**
     * Returns false for a blank token or any thrown error, otherwise commit's result; a null
     * customer stores NO_ID and null strings.
     */
    fun save(result: CustomerAuthResult): Boolean {
        if (result.token.isBlank()) return false
        return runCatching {
            val customer = result.customer
            preferences.edit()
                .putString(KEY_TOKEN, encode(result.token))
                .putString(KEY_EXPIRES_AT, result.expiresAt)
                .putLong(KEY_CUSTOMER_ID, customer?.id ?: NO_ID)
                .putString(KEY_NAME, customer?.name)
                .putString(KEY_PHONE, customer?.phone)
                .putString(KEY_EMAIL, customer?.email)
                .putBoolean(KEY_ACTIVE, true)
                .commit()
        }.getOrDefault(false)
    }

    /**
     * If reading the flag throws, for example because the key holds a non-boolean, this falls back
     * to whether the key exists.
     */
    fun hasSavedSession(): Boolean {
        return runCatching { preferences.getBoolean(KEY_ACTIVE, false) }
            .getOrElse { preferences.contains(KEY_ACTIVE) }
    }

    /**
     * Any exception, including a decrypt that fails after the keystore key is gone, becomes null,
     * the same as having no session.
     */
    fun restore(): Session? {
        return runCatching {
            if (!preferences.getBoolean(KEY_ACTIVE, false)) return@runCatching null
            val token = preferences.getString(KEY_TOKEN, null)?.let(::decode).orEmpty()
            if (token.isBlank()) return@runCatching null
            val customerId = preferences.getLong(KEY_CUSTOMER_ID, NO_ID)
                .takeIf { it != NO_ID }
            Session(
                token = token,
                expiresAt = preferences.getString(KEY_EXPIRES_AT, null),
                customerId = customerId,
                name = preferences.getString(KEY_NAME, null),
                phone = preferences.getString(KEY_PHONE, null),
                email = preferences.getString(KEY_EMAIL, null)
            )
        }.getOrNull()
    }

    /**
     * Reads the id without checking the active flag or token, so it can return an id while restore
     * returns null.
     */
    fun customerId(): Long? {
        return preferences.getLong(KEY_CUSTOMER_ID, NO_ID).takeIf { it != NO_ID }
    }

    fun token(): String? {
        return restore()?.token
    }

    /**
     * Separate runCatching blocks let key deletion run even if the commit throws; the next encode
     * then generates a new key.
     */
    fun clear() {
        runCatching {
            preferences.edit()
                .clear()
                .commit()
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            runCatching {
                val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
                if (keyStore.containsAlias(KEY_ALIAS)) keyStore.deleteEntry(KEY_ALIAS)
            }
        }
    }

    /**
     * Example: "abc" below API 23 becomes "local1:YWJj".
     */
    private fun encode(value: String): String {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return LEGACY_PREFIX + Base64.encodeToString(value.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        }
        return runCatching {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
            val encrypted = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
            // Payload layout: IV followed by the ciphertext.
            val payload = ByteArray(cipher.iv.size + encrypted.size)
            System.arraycopy(cipher.iv, 0, payload, 0, cipher.iv.size)
            System.arraycopy(encrypted, 0, payload, cipher.iv.size, encrypted.size)
            ENCRYPTED_PREFIX + Base64.encodeToString(payload, Base64.NO_WRAP)
        }.getOrElse {
            LEGACY_PREFIX + Base64.encodeToString(value.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        }
    }

    private fun decode(value: String): String {
        return when {
            value.startsWith(ENCRYPTED_PREFIX) -> decrypt(value.removePrefix(ENCRYPTED_PREFIX))
            value.startsWith(LEGACY_PREFIX) -> String(
                Base64.decode(value.removePrefix(LEGACY_PREFIX), Base64.NO_WRAP),
                Charsets.UTF_8
            )
            else -> value
        }
    }

    /**
     * Takes the first 12 bytes as IV and the rest as ciphertext with its 128-bit tag, mirroring
     * encode's layout; doFinal throws if the tag does not verify.
     */
    private fun decrypt(encodedPayload: String): String {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) error("Encrypted session unsupported")
        val payload = Base64.decode(encodedPayload, Base64.NO_WRAP)
        require(payload.size > GCM_IV_LENGTH_BYTES)
        val iv = payload.copyOfRange(0, GCM_IV_LENGTH_BYTES)
        val encrypted = payload.copyOfRange(GCM_IV_LENGTH_BYTES, payload.size)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(
            Cipher.DECRYPT_MODE,
            existingKey(),
            GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv)
        )
        return String(cipher.doFinal(encrypted), Charsets.UTF_8)
    }

    /**
     * Never generates a key, since a new key could not open data sealed with the old one; a
     * missing key throws.
     */
    private fun existingKey(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
        return (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)
            ?: error("Session key temporarily unavailable")
    }

    /**
     * The key is created lazily on first encryption and never leaves the keystore; its GCM,
     * no-padding settings match TRANSFORMATION.
     */
    private fun getOrCreateKey(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

        val generator = KeyGenerator.getInstance("AES", ANDROID_KEY_STORE)
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build()
        )
        return generator.generateKey()
    }

    data class Session(
        val token: String,
        val expiresAt: String?,
        val customerId: Long?,
        val name: String?,
        val phone: String?,
        val email: String?
    )

    companion object {
        private const val PREFERENCES_NAME = "zalrevan_customer_session_v1"
        private const val KEY_TOKEN = "token"
        private const val KEY_EXPIRES_AT = "expires_at"
        private const val KEY_CUSTOMER_ID = "customer_id"
        private const val KEY_NAME = "name"
        private const val KEY_PHONE = "phone"
        private const val KEY_EMAIL = "email"
        private const val KEY_ACTIVE = "active"
        /**
         * Sentinel for an absent id, so a real id equal to Long.MIN_VALUE reads back as null.
         */
        private const val NO_ID = Long.MIN_VALUE
        /**
         * Tokens with neither prefix are returned unchanged by decode.
         */
        private const val ENCRYPTED_PREFIX = "enc1:"
        private const val LEGACY_PREFIX = "local1:"
        private const val ANDROID_KEY_STORE = "AndroidKeyStore"
        private const val KEY_ALIAS = "zalrevan_customer_session_key"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val GCM_IV_LENGTH_BYTES = 12
        private const val GCM_TAG_LENGTH_BITS = 128
    }
}
