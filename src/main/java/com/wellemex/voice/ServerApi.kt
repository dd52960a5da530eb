/*
 * Wraps the server's HTTP endpoints as blocking calls. Each public method builds a query URL or a
 * JSON body and sends it through get or post, which both go to exec, then reads fields from the
 * JSON reply. exec returns the body text on a 2xx status and otherwise throws ApiError. Only
 * checkDayKey turns every failure into false. verifyVip returns false only when the reply can't be
 * parsed, and a non-2xx status still throws from it. Because exec calls execute synchronously,
 * every method blocks its calling thread until the request finishes.
 */
package com.wellemex.voice

import android.content.Context
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.net.URLEncoder

/** 服务端 HTTP 接口 */
object ServerApi {
    /**
     * code is the HTTP status, and msg is the server's "error" string or "HTTP <status>" when that
     * string is absent.
     */
    class ApiError(val code: Int, val msg: String) : Exception(msg)

    private val JSON = "application/json; charset=utf-8".toMediaType()

    /** 取 LiveKit token + 服务器地址 */
    fun tokenAndUrl(
        ctx: Context,
        base: String,
        room: String,
        name: String,
        tier: String = "normal",
        code: String = "",
        dk: String = "",
    ): Pair<String, String> {
        val url = buildString {
            append(base.trimEnd('/')).append("/token?room=").append(enc(room))
                .append("&name=").append(enc(name)).append("&tier=").append(enc(tier))
            if (code.isNotEmpty()) append("&code=").append(enc(code))
            if (dk.isNotEmpty()) append("&dk=").append(enc(dk))
        }
        /**
         * getString throws a JSONException if the reply lacks "token" or "url", so a partial reply
         * is never returned.
         */
        val j = JSONObject(get(ctx, url))
        return j.getString("token") to j.getString("url")
    }

    /** VIP 码是否有效（响应无法解析时返回 false） */
    fun verifyVip(ctx: Context, base: String, code: String): Boolean {
        val body = JSONObject().put("code", code).toString()
        val resp = post(ctx, base, "/api/vip/verify", body)
        // runCatching covers only the parsing of the reply. A non-2xx status has already thrown
        // ApiError inside post.
        return runCatching { JSONObject(resp).optBoolean("valid", false) }
            .getOrDefault(false)
    }

    /** 创建房间，返回 room_id */
    fun createRoom(
        ctx: Context,
        base: String,
        tier: String,
        name: String,
        password: String,
        code: String,
        roomId: String = "",
    ): String {
        val body = JSONObject().put("tier", tier).put("name", name)
            .put("password", password).put("code", code)
        // room_id is sent only when the caller supplies one.
        if (roomId.isNotEmpty()) body.put("room_id", roomId)
        val j = JSONObject(post(ctx, base, "/api/room/create", body.toString()))
        return j.getString("room_id")
    }

    /** 大厅列表：(room_id, 显示行, 是否有密码) */
    fun listRooms(ctx: Context, base: String, tier: String): List<Triple<String, String, Boolean>> {
        val body = get(ctx, base.trimEnd('/') + "/api/rooms?tier=" + enc(tier))
        // A reply with no "rooms" array gives an empty list instead of an error.
        val arr = JSONObject(body).optJSONArray("rooms") ?: return emptyList()
        val out = ArrayList<Triple<String, String, Boolean>>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val id = o.optString("room_id", "")
            // Entries without a room_id are dropped, so every returned id is non-empty.
            if (id.isEmpty()) continue
            val nm = o.optString("name", "")
            val locked = o.optBoolean("has_password", false)
            val online = o.optInt("online", 0)
            val max = o.optInt("max", 5)
            // With name "A", id "r1", online 2 and no "max" field, the line is "A · r1  (2/5)". A
            // locked room adds " 🔒" to it.
            var line = (if (nm.isNotEmpty()) nm + " · " else "") + id + "  (" + online + "/" + max + ")"
            if (locked) line += " 🔒"
            out.add(Triple(id, line, locked))
        }
        return out
    }

    /** 校验日卡存活键是否有效；请求失败返回 false */
    fun checkDayKey(ctx: Context, base: String, dk: String): Boolean {
        // Only success matters and the reply body is ignored. Network errors, ApiError from a
        // non-2xx status and any other exception all give false.
        return try {
            get(ctx, base.trimEnd('/') + "/api/daykey?dk=" + enc(dk)); true
        } catch (_: Exception) { false }
    }

    /**
     * 上报 GPS。返回服务端的 member 字段（缺省 true）。出错抛 ApiError。
     */
    fun reportLoc(ctx: Context, base: String, room: String, name: String, lat: Double, lng: Double): Boolean {
        val body = JSONObject().put("room", room).put("name", name).put("lat", lat).put("lng", lng).toString()
        // A reply without a "member" field counts as a member.
        return JSONObject(post(ctx, base, "/api/loc", body)).optBoolean("member", true)
    }

    /**
     * SOS：发 room+name；坐标齐全时附上坐标，精度大于 0 时一并附上。
     */
    fun sos(
        ctx: Context,
        base: String,
        room: String,
        name: String,
        lat: Double? = null,
        lng: Double? = null,
        acc: Float? = null,
    ) {
        val body = JSONObject().put("room", room).put("name", name)
        if (lat != null && lng != null) {
            body.put("lat", lat)
            body.put("lng", lng)
            // Accuracy is sent as a truncated integer, so 12.7 becomes 12. Accuracy is dropped
            // when either coordinate is missing.
            if (acc != null && acc > 0f) body.put("acc", acc.toInt())
        }
        post(ctx, base, "/api/sos", body.toString())
    }

    // ── 内部 ──
    private fun get(ctx: Context, url: String): String =
        exec(ctx, Request.Builder().url(url).get().build())

    private fun post(ctx: Context, base: String, path: String, body: String): String =
        exec(
            ctx,
            Request.Builder().url(base.trimEnd('/') + path)
                .post(body.toRequestBody(JSON)).build(),
        )

    private fun exec(ctx: Context, req: Request): String {
        // use closes the response on both the return and the throw paths.
        Tls.client(ctx).newCall(req).execute().use { resp ->
            val text = resp.body?.string() ?: ""
            if (!resp.isSuccessful) {
                // A non-JSON error body or an empty "error" field falls back to the status, for
                // example "HTTP 503".
                val msg = runCatching { JSONObject(text).optString("error") }
                    .getOrDefault("").ifEmpty { "HTTP ${resp.code}" }
                throw ApiError(resp.code, msg)
            }
            return text
        }
    }

    /**
     * This uses form encoding, so a space becomes "+".
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
}
