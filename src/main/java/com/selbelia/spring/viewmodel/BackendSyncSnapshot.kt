/*
 * Bundles one backend sync result: the user's profile, the room, cast and talk lists, two balance
 * figures, and the username-setup and admin flags.
 */
package com.selbelia.spring.viewmodel

import com.selbelia.spring.model.CastItem
import com.selbelia.spring.model.LiveRoom
import com.selbelia.spring.model.TalkItem
import com.selbelia.spring.model.UserProfile

data class BackendSyncSnapshot(
    val profile: UserProfile,
    val liveRooms: List<LiveRoom>,
    val casts: List<CastItem>,
    val talks: List<TalkItem>,
    val availableBalance: Int,
    val exchangeableBalance: Int,
    val usernameSetupRequired: Boolean,
    val isAdmin: Boolean,
)
