/*
 * Exposes refreshSession to client code by delegating unchanged.
 */
package com.selbelia.spring.data

suspend fun SpringBackendRepository.refreshSessionForClient(): ApiAuthResponse = refreshSession()
