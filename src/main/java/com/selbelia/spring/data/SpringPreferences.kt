/*
 * Keeps app-wide session state, spoon balances, push alert switches, player choice, language and
 * the dismissed update version in one Preferences DataStore taken from the context. It exposes
 * them as read flows and suspend setters. Every flow maps the same data stream, so each re-emits
 * whenever any key in the store changes, and each falls back to a fixed default when its key is
 * absent. Setters go through edit, which applies all assignments in one block together. Enums are
 * stored by constant name and parsed back on read, so renaming a constant sends old stored values
 * to the default.
 */
package com.selbelia.spring.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.selbelia.spring.model.AlarmSettings
import com.selbelia.spring.model.AppLanguage
import com.selbelia.spring.model.AuthMode
import com.selbelia.spring.model.PlaybackSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * 앱 전역 단일 DataStore 레포지토리.
 * 인증 상태, SP 잔액, 푸시 알림 설정, 재생 설정, 언어 등을 읽고 쓴다.
 */
class SpringPreferences(private val context: Context) {

    // ===================================
    // 내부 키 정의
    // ===================================
    internal object Keys {
        // 세션/인증
        val AUTH_MODE = stringPreferencesKey("key_auth_mode")
        val GOOGLE_REAUTH_REQUIRED = booleanPreferencesKey("key_google_reauth_required")

        // 유저 정보
        val USER_NICKNAME = stringPreferencesKey("key_user_nickname")
        val USER_UNIQUE_ID = stringPreferencesKey("key_user_unique_id")
        val USER_BIO = stringPreferencesKey("key_user_bio")

        // 스푼 잔액
        val SP_BALANCE = intPreferencesKey("key_spoon_balance")
        val EXCHANGEABLE_SP = intPreferencesKey("key_exchangeable_spoons")

        // 푸시 알림 설정
        val PUSH_LIVE = booleanPreferencesKey("key_push_live_noti")
        val PUSH_CAST = booleanPreferencesKey("key_push_cast_noti")
        val PUSH_TALK = booleanPreferencesKey("key_push_talk_noti")
        val PUSH_FAN = booleanPreferencesKey("key_push_fan_noti")
        val PUSH_FOLLOW = booleanPreferencesKey("key_push_follow")
        val PUSH_MARKETING = booleanPreferencesKey("key_push_marketing")
        val PUSH_DND = booleanPreferencesKey("key_push_notdisturb_noti")
        val PUSH_LIKE = booleanPreferencesKey("key_push_like_noti")

        // 플레이어 설정
        val PLAYBACK_HLS = booleanPreferencesKey("key_playback_hls")
        val PLAYBACK_EXO = booleanPreferencesKey("key_playback_exo")

        // 언어 설정
        val LANGUAGE = stringPreferencesKey("key_language")

        // 업데이트 알림을 닫은 앱 버전 코드
        val DISMISSED_APP_UPDATE_VERSION = longPreferencesKey("key_dismissed_app_update_version")
    }

    // ===================================
    // 읽기 Flow
    // ===================================

    val authModeFlow: Flow<AuthMode> = context.springDataStore.data
        .map { prefs ->
            val raw = prefs[Keys.AUTH_MODE]
            // An absent key and a stored name that matches no AuthMode constant both give NONE,
            // because valueOf throws and runCatching turns that into null; for example a stored
            // "X" with no constant X reads back as NONE.
            raw?.let { runCatching { AuthMode.valueOf(it) }.getOrNull() } ?: AuthMode.NONE
        }

    val googleReauthRequiredFlow: Flow<Boolean> = context.springDataStore.data
        .map { prefs -> prefs[Keys.GOOGLE_REAUTH_REQUIRED] ?: false }

    val spBalanceFlow: Flow<Int> = context.springDataStore.data
        .map { prefs -> prefs[Keys.SP_BALANCE] ?: 0 }

    val exchangeableBalanceFlow: Flow<Int> = context.springDataStore.data
        .map { prefs -> prefs[Keys.EXCHANGEABLE_SP] ?: 0 }

    /**
     * Absent keys turn six alerts on and leave marketing and do-not-disturb off. newFanAlert reads
     * PUSH_FOLLOW and fanBoardAlert reads PUSH_FAN; saveAlarmSettings uses the same pairing, so
     * both sides must change together.
     */
    val alarmSettingsFlow: Flow<AlarmSettings> = context.springDataStore.data
        .map { prefs ->
            AlarmSettings(
                newFanAlert = prefs[Keys.PUSH_FOLLOW] ?: true,
                likeAlert = prefs[Keys.PUSH_LIKE] ?: true,
                marketingAlert = prefs[Keys.PUSH_MARKETING] ?: false,
                doNotDisturb = prefs[Keys.PUSH_DND] ?: false,
                castReplyAlert = prefs[Keys.PUSH_CAST] ?: true,
                talkReplyAlert = prefs[Keys.PUSH_TALK] ?: true,
                fanBoardAlert = prefs[Keys.PUSH_FAN] ?: true,
                livePushEnabled = prefs[Keys.PUSH_LIVE] ?: true
            )
        }

    /**
     * Both flags default to true, as in PlaybackSettings, so an empty store selects HLS on ExoPlayer.
     */
    val playbackSettingsFlow: Flow<PlaybackSettings> = context.springDataStore.data
        .map { prefs ->
            PlaybackSettings(
                exoPlayerEnabled = prefs[Keys.PLAYBACK_EXO] ?: true,
                hlsEnabled = prefs[Keys.PLAYBACK_HLS] ?: true
            )
        }

    /**
     * Falls back to ENGLISH both when no language is stored and when the stored name no longer parses.
     */
    val languageFlow: Flow<AppLanguage> = context.springDataStore.data
        .map { prefs ->
            prefs[Keys.LANGUAGE]?.let { runCatching { AppLanguage.valueOf(it) }.getOrNull() }
                ?: AppLanguage.ENGLISH
        }

    /**
     * Yields -1 when nothing has been dismissed, so it differs from any non-negative version code.
     */
    val dismissedAppUpdateVersionFlow: Flow<Long> = context.springDataStore.data
        .map { prefs -> prefs[Keys.DISMISSED_APP_UPDATE_VERSION] ?: -1L }

    // ===================================
    // 쓰기 suspend 함수
    // ===================================

    suspend fun setAuthMode(mode: AuthMode) {
        // Stores the constant name that authModeFlow parses back with valueOf.
        context.springDataStore.edit { it[Keys.AUTH_MODE] = mode.name }
    }

    suspend fun setGoogleReauthRequired(required: Boolean) {
        context.springDataStore.edit { it[Keys.GOOGLE_REAUTH_REQUIRED] = required }
    }

    suspend fun updateBalances(sp: Int, exchangeable: Int) {
        // Both balances are written in one edit, so a collector never sees the new SP alongside
        // the old exchangeable value.
        context.springDataStore.edit { prefs ->
            prefs[Keys.SP_BALANCE] = sp
            prefs[Keys.EXCHANGEABLE_SP] = exchangeable
        }
    }

    suspend fun saveAlarmSettings(settings: AlarmSettings) {
        // Each field goes to the same key alarmSettingsFlow reads it from; swapping a key here
        // would make that setting reappear under a different switch.
        context.springDataStore.edit { prefs ->
            prefs[Keys.PUSH_FOLLOW] = settings.newFanAlert
            prefs[Keys.PUSH_LIKE] = settings.likeAlert
            prefs[Keys.PUSH_MARKETING] = settings.marketingAlert
            prefs[Keys.PUSH_DND] = settings.doNotDisturb
            prefs[Keys.PUSH_CAST] = settings.castReplyAlert
            prefs[Keys.PUSH_TALK] = settings.talkReplyAlert
            prefs[Keys.PUSH_FAN] = settings.fanBoardAlert
            prefs[Keys.PUSH_LIVE] = settings.livePushEnabled
        }
    }

    suspend fun savePlaybackSettings(settings: PlaybackSettings) {
        // Writes the whole PlaybackSettings at once, with PLAYBACK_EXO holding exoPlayerEnabled
        // and PLAYBACK_HLS holding hlsEnabled, matching playbackSettingsFlow.
        context.springDataStore.edit { prefs ->
            prefs[Keys.PLAYBACK_EXO] = settings.exoPlayerEnabled
            prefs[Keys.PLAYBACK_HLS] = settings.hlsEnabled
        }
    }

    suspend fun setLanguage(language: AppLanguage) {
        // Stores the constant name that languageFlow parses back.
        context.springDataStore.edit { it[Keys.LANGUAGE] = language.name }
    }

    suspend fun setDismissedAppUpdateVersion(versionCode: Long) {
        // Overwrites with no comparison, so saving a lower code replaces a higher one already
        // stored.
        context.springDataStore.edit { it[Keys.DISMISSED_APP_UPDATE_VERSION] = versionCode }
    }
}
