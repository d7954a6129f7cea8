/*
 * Runs a paged user search against SpringBackendRepository and publishes the results, loading flag
 * and next-page cursor through a MutableStateFlow of SpringUiState. searchUsers starts a fresh
 * search and replaces earlier results. loadMoreSearchUsers appends the next page using the cursor
 * the previous call stored, so it does nothing until a search has returned one. Both calls require
 * a non-blank session access token.
 */
package com.selbelia.spring.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selbelia.spring.data.SpringBackendRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SpringViewModel(application: Application) : AndroidViewModel(application) {
    private val backendRepository = SpringBackendRepository(application)
    /**
     * Both methods change this state only through update, which copies fields atomically and keeps
     * results, cursor and flag consistent.
     */
    private val _uiState = MutableStateFlow(SpringUiState())
    fun searchUsers(query: String) {
        val normalizedQuery = query.trim()
        // Queries shorter than two characters only clear the current results.
        if (normalizedQuery.length < 2) {
            _uiState.update { it.copy(searchResults = emptyList(), isSearchingUsers = false) }
            return
        }

        // A null or blank token returns before any coroutine starts, so the loading flag is
        // untouched and no message appears.
        val accessToken = backendRepository.session.accessToken ?: run {
            return
        }
        if (accessToken.isBlank()) return

        viewModelScope.launch {
            _uiState.update { it.copy(isSearchingUsers = true) }
            // Any exception from the request or mapping reaches onFailure, which clears the
            // loading flag and shows the exception message or a fallback.
            runCatching {
                val page = backendRepository.searchUsers(
                    query = normalizedQuery,
                    pageSize = 50
                )
                val users = page.items.map { apiUser ->
                    mapPublicUser(apiUser)
                }
                users to page.nextCursor
            }.onSuccess { (users, nextCursor) ->
                _uiState.update {
                    // Overwrites earlier results and cursor; a null nextCursor makes
                    // loadMoreSearchUsers return at its first line.
                    it.copy(
                        isSearchingUsers = false,
                        searchResults = users,
                        searchNextCursor = nextCursor
                    )
                }
            }.onFailure { e ->
                _uiState.update { it.copy(isSearchingUsers = false) }
                showMessage(e.message ?: "User search failed")
            }
        }
    }

    fun loadMoreSearchUsers(query: String) {
        val cursor = _uiState.value.searchNextCursor ?: return
        val accessToken = backendRepository.session.accessToken ?: return
        if (accessToken.isBlank()) return

        viewModelScope.launch {
            _uiState.update { it.copy(isSearchingUsers = true) }
            runCatching {
                val normalizedQuery = query.trim()
                val page = backendRepository.searchUsers(
                    query = normalizedQuery,
                    cursor = cursor,
                    pageSize = 50
                )
                val users = page.items.map { apiUser -> mapPublicUser(apiUser) }
                users to page.nextCursor
            }.onSuccess { (nextUsers, nextCursor) ->
                _uiState.update {
                    // For example, 50 stored users plus a 50-user page give 100 results, and the
                    // cursor moves to this page's nextCursor.
                    it.copy(
                        isSearchingUsers = false,
                        searchResults = it.searchResults + nextUsers,
                        searchNextCursor = nextCursor
                    )
                }
            }.onFailure { e ->
                _uiState.update { it.copy(isSearchingUsers = false) }
                showMessage(e.message ?: "Could not load more users")
            }
        }
    }
}
