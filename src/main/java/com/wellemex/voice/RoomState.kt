package com.wellemex.voice

import io.livekit.android.room.Room
import java.util.concurrent.ConcurrentHashMap

/**
 * 当前对讲房间的进程级状态（活的 Room 引用 + 连接标记 + 成员/位置状态）。
 */
object RoomState {
    @Volatile var room: Room? = null
    @Volatile var roomName: String = ""
    @Volatile var displayName: String = ""
    @Volatile var tier: String = "normal"
    @Volatile var code: String = "" // VIP 码
    @Volatile var dayKey: String = "" // 日卡存活键
    @Volatile var connected: Boolean = false
    @Volatile var lastError: String = ""

    /** 我（手机）实时 GPS 坐标。 */
    @Volatile var myLat = 0.0
    @Volatile var myLng = 0.0

    /** identity -> 实时 GPS 坐标。 */
    val locs = ConcurrentHashMap<String, Pair<Double, Double>>()

    /** 被判定为非会员的身份。 */
    val outsiders: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** 我自己是否会员。 */
    @Volatile var amMember: Boolean = true
}
