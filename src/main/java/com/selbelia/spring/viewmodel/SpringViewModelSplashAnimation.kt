/*
 * After a 200 ms pause, steps splash progress from 1 to 25 every 40 ms, then sets it to 26 and
 * waits 200 ms.
 */
package com.selbelia.spring.viewmodel

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal suspend fun SpringViewModel.performSplashAnimation() {
    delay(200)
    for (progress in 1..25) {
        _uiState.update { it.copy(splashAnimationStep = progress) }
        delay(40)
    }
    _uiState.update { it.copy(splashAnimationStep = 26) }
    delay(200)
}
