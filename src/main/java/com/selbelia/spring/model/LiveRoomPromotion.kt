/*
 * Ranks live rooms for promotion: one room per followed DJ ordered by member count, and three
 * featured rooms ranked by likes plus members.
 */
package com.selbelia.spring.model

fun liveRoomsFromFollowedDjs(
    rooms: List<LiveRoom>,
    followedDjIds: Set<String>,
): List<LiveRoom> {
    return rooms
        .asSequence()
        .filter { room -> room.djId in followedDjIds }
        .distinctBy(LiveRoom::djId)
        .sortedWith(
            compareByDescending<LiveRoom> { room -> room.memberCount }
                .thenBy(LiveRoom::djId),
        )
        .toList()
}

fun rankFeaturedLiveRooms(rooms: List<LiveRoom>): List<LiveRoom> {
    return rooms
        .distinctBy(LiveRoom::id)
        .sortedWith(
            compareByDescending<LiveRoom> { room -> room.likeCount.toLong() + room.memberCount.toLong() }
                .thenByDescending(LiveRoom::likeCount)
                .thenBy(LiveRoom::id),
        )
        .take(3)
}
