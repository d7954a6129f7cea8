/*
 * Two bottom navigation targets, with ordinals HOME zero, MY_INFO one.
 */
package com.selbelia.spring.model

enum class BottomNavDestination {
    HOME,
    MY_INFO,
}
