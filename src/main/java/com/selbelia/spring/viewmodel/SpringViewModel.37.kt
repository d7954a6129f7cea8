package com.selbelia.spring.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selbelia.spring.data.SpringBackendRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.HttpException

@Suppress("TooManyFunctions")
class SpringViewModel(application: Application) : AndroidViewModel(application) {

    private val backendRepository = SpringBackendRepository(application.applicationContext)

    private val _uiState = MutableStateFlow(SpringUiState())

    fun refreshNotifications() {
        val hasSession = backendRepository.session.accessToken?.isNotBlank() == true
        if (!hasSession) return
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isRefreshingNotifications = true,
                )
            }
            runCatching {
                val page = backendRepository.notifications(limit = 100)
                val unread = backendRepository.unreadNotificationCount()
                Triple(
                    page.items.map { mapNotification(it) },
                    unread.unreadCount,
                    page.nextCursor,
                )
            }.onSuccess { (notifications, unreadCount, nextCursor) ->
                _uiState.update {
                    it.copy(
                        notifications = notifications,
                        notificationUnreadCount = unreadCount.toInt(),
                        notificationNextCursor = nextCursor,
                        isRefreshingNotifications = false,
                    )
                }
            }.onFailure { error ->
                _uiState.update { it.copy(isRefreshingNotifications = false) }
                if (error is HttpException && error.code() == 401) {
                    // Session expired: refresh it and retry once
                    viewModelScope.launch {
                        runCatching {
                            backendRepository.refreshSession()
                            val page = backendRepository.notifications(limit = 100)
                            val unread = backendRepository.unreadNotificationCount()
                            Triple(
                                page.items.map { mapNotification(it) },
                                unread.unreadCount,
                                page.nextCursor,
                            )
                        }.onSuccess { (notifications, unreadCount, nextCursor) ->
                            _uiState.update {
                                it.copy(
                                    notifications = notifications,
                                    notificationUnreadCount = unreadCount.toInt(),
                                    notificationNextCursor = nextCursor,
                                    isRefreshingNotifications = false,
                                )
                            }
                        }.onFailure { retryError ->
                            showMessage(retryError.message ?: "Could not load notifications")
                        }
                    }
                } else {
                    showMessage(error.message ?: "Could not load notifications")
                }
            }
        }
    }

    fun loadMoreNotifications() {
        val cursor = _uiState.value.notificationNextCursor ?: return
        val hasSession = backendRepository.session.accessToken?.isNotBlank() == true
        if (!hasSession) return

        viewModelScope.launch {
            _uiState.update { it.copy(isRefreshingNotifications = true) }
            runCatching {
                val page = backendRepository.notifications(cursor = cursor, limit = 100)
                page.items.map { mapNotification(it) } to page.nextCursor
            }.onSuccess { (newItems, nextCursor) ->
                _uiState.update {
                    it.copy(
                        notifications = it.notifications + newItems,
                        notificationNextCursor = nextCursor,
                        isRefreshingNotifications = false,
                    )
                }
            }.onFailure { error ->
                _uiState.update { it.copy(isRefreshingNotifications = false) }
                showMessage(error.message ?: "Could not load more notifications")
            }
        }
    }

    fun markAllNotificationsRead() {
        _uiState.update { state ->
            state.copy(
                notifications = state.notifications.map { it.copy(isRead = true) },
                notificationUnreadCount = 0,
            )
        }

        val hasSession = backendRepository.session.accessToken?.isNotBlank() == true
        if (!hasSession) return

        viewModelScope.launch {
            runCatching {
                backendRepository.markAllNotificationsRead()
            }.onFailure { error ->
                showMessage(error.message ?: "Could not mark notifications read")
                refreshNotifications()
            }
        }
    }

}
