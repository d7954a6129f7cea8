/*
 * Keeps the signed-in session in encrypted preferences, and FCM token bookkeeping in a separate
 * plain private preferences file. The session properties each read and write one key, and
 * hasValidAccessToken combines the access token with its expiry. clear wipes only the encrypted
 * file. The FCM side tracks the last registered token and a set of tokens awaiting removal;
 * completeFcmTokenRemoval drops a token from that set and also forgets it as the last registered
 * one.
 */
package com.selbelia.spring.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class SpringSessionStore(context: Context) {
    /**
     * Keys and values are both encrypted, and the master key is kept in the Android keystore.
     */
    private val preferences = EncryptedSharedPreferences.create(
        context.applicationContext,
        "spoon_backend_session",
        MasterKey.Builder(context.applicationContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )
    private val fcmPreferences = context.applicationContext.getSharedPreferences(
        "spoon_fcm_registration",
        Context.MODE_PRIVATE,
    )

    var refreshToken: String?
        get() = preferences.getString(KEY_REFRESH_TOKEN, null)
        set(value) = preferences.edit().run {
            if (value == null) remove(KEY_REFRESH_TOKEN) else putString(KEY_REFRESH_TOKEN, value)
            apply()
        }

    var accessToken: String?
        get() = preferences.getString(KEY_ACCESS_TOKEN, null)
        set(value) = preferences.edit().putString(KEY_ACCESS_TOKEN, value).apply()

    var userId: String?
        get() = preferences.getString(KEY_USER_ID, null)
        set(value) = preferences.edit().putString(KEY_USER_ID, value).apply()

    /**
     * Returns null when the key is absent, so a stored 0 can be told apart from no expiry at all.
     */
    var expiresAtEpochMs: Long?
        get() = preferences.takeIf { it.contains(KEY_EXPIRES_AT) }?.getLong(KEY_EXPIRES_AT, 0)
        set(value) = preferences.edit().run {
            if (value == null) remove(KEY_EXPIRES_AT) else putLong(KEY_EXPIRES_AT, value)
            apply()
        }

    fun clear() {
        preferences.edit().clear().apply()
    }

    /**
     * A missing expiry counts as 0, so the token is never valid without one; with an expiry of
     * 1000, now 999 gives true and now 1000 gives false.
     */
    fun hasValidAccessToken(nowEpochMs: Long = System.currentTimeMillis()): Boolean =
        !accessToken.isNullOrBlank() && (expiresAtEpochMs ?: 0L) > nowEpochMs

    var lastRegisteredFcmToken: String?
        get() = fcmPreferences.getString(KEY_LAST_FCM_TOKEN, null)
        set(value) = fcmPreferences.edit().putString(KEY_LAST_FCM_TOKEN, value).apply()

    /**
     * Copies the stored set so callers never hold or change the instance the preferences returned.
     */
    fun pendingFcmTokenRemovals(): Set<String> =
        fcmPreferences.getStringSet(KEY_PENDING_FCM_REMOVALS, emptySet())
            ?.toSet()
            .orEmpty()

    /**
     * Reads the current set, then writes a new one; adding a token that is already pending leaves
     * the set unchanged.
     */
    fun addPendingFcmTokenRemoval(token: String) {
        fcmPreferences.edit()
            .putStringSet(KEY_PENDING_FCM_REMOVALS, pendingFcmTokenRemovals() + token)
            .apply()
    }

    fun completeFcmTokenRemoval(token: String) {
        fcmPreferences.edit()
            .putStringSet(KEY_PENDING_FCM_REMOVALS, pendingFcmTokenRemovals() - token)
            .apply()
        if (lastRegisteredFcmToken == token) lastRegisteredFcmToken = null
    }

    private companion object {
        const val KEY_REFRESH_TOKEN = "refresh_token"
        const val KEY_ACCESS_TOKEN = "access_token"
        const val KEY_USER_ID = "user_id"
        const val KEY_EXPIRES_AT = "expires_at_epoch_ms"
        const val KEY_LAST_FCM_TOKEN = "last_fcm_token"
        const val KEY_PENDING_FCM_REMOVALS = "pending_fcm_removals"
    }
}
