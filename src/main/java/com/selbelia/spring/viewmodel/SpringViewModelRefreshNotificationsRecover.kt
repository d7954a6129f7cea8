/*
 * Hands notification-refresh recovery to the view model's unauthorized-session recovery.
 */
package com.selbelia.spring.viewmodel

internal class SpringViewModelRefreshNotificationsRecover(
    private val model: SpringViewModel,
) {
    suspend operator fun invoke() { model.recoverFromUnauthorized() }
}
