/*
 * Stores OkHttp cookies in an in-memory list guarded by a lock and mirrors the whole list to
 * SharedPreferences as Gson JSON, so sessions survive restarts. The constructor restores the list;
 * each response replaces cookies with the same name, domain and path and rewrites storage; each
 * request prunes expired entries and returns those matching the URL. clearAll empties both memory
 * and storage.
 */
package com.chat.client.api

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

// ═══════════════════════════════════════════════════════
//  СОХРАНЯЕМЫЙ CookieJar
//  Сессии переживают перезапуск приложения
// ═══════════════════════════════════════════════════════
class PersistentCookieJar(
    context: Context
) : CookieJar {

    /**
     * A private preferences file; clearAll wipes the whole file, not only the cookies key.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("cookie_prefs", Context.MODE_PRIVATE)

    // Загружаем из SharedPreferences при запуске
    @Volatile private var cookies: MutableList<Cookie> = mutableListOf()

    /**
     * Every read and rewrite of the list happens under this lock; saving copies the list under it
     * and serializes outside.
     */
    private val lock = Any()

    init {
        loadCookies()
    }

    private fun loadCookies() {
        // No stored key leaves the list empty.
        val json = prefs.getString("cookies", null) ?: return
        try {
            val type = object : TypeToken<List<SerializableCookie>>() {}.type
            val list: List<SerializableCookie> = Gson().fromJson(json, type)
            synchronized(lock) {
                // Entries that can't be rebuilt are dropped by mapNotNull; a JSON parse error
                // leaves the list empty instead of failing construction.
                cookies = list.mapNotNull { it.toCookie() }.toMutableList()
            }
        } catch (_: Exception) { }
    }

    private fun saveCookies() {
        val list = synchronized(lock) { cookies.toList() }
        val serializable = list.map { SerializableCookie(it) }
        // apply writes asynchronously, so the call returns before the file is updated.
        prefs.edit().putString("cookies", Gson().toJson(serializable)).apply()
    }

    override fun saveFromResponse(url: HttpUrl, newCookies: List<Cookie>) {
        val now = System.currentTimeMillis()
        synchronized(lock) {
            // Expired cookies are pruned on every save and load, so disk never keeps them past the
            // next write. A new cookie replaces the stored one of the same name, domain and path.
            cookies.removeAll { old ->
                old.expiresAt < now || newCookies.any { it.name == old.name && it.domain == old.domain && it.path == old.path }
            }
            cookies.addAll(newCookies)
        }
        saveCookies()
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        synchronized(lock) {
            cookies.removeAll { it.expiresAt < now }
            // matches checks domain, path and the secure flag against the URL; filter returns a
            // new list, so later changes don't reach the caller.
            return cookies.filter { it.matches(url) }
        }
    }

    fun clearAll() {
        synchronized(lock) { cookies.clear() }
        prefs.edit().clear().apply()
    }

    // Вспомогательный класс для сериализации
    private class SerializableCookie(cookie: Cookie) {
        val name:    String = cookie.name
        val value:   String = cookie.value
        /**
         * Epoch milliseconds, the same scale as currentTimeMillis in the expiry checks.
         */
        val expiresAt: Long = cookie.expiresAt
        val domain:  String = cookie.domain
        val path:    String = cookie.path
        val secure:  Boolean = cookie.secure
        val httpOnly: Boolean = cookie.httpOnly

        /**
         * The builder throws on values it rejects, such as a blank name or an invalid domain, and
         * such entries become null.
         */
        fun toCookie(): Cookie? = try {
            Cookie.Builder()
                .name(name).value(value)
                .domain(domain).path(path)
                .expiresAt(expiresAt)
                .apply { if (secure) secure(); if (httpOnly) httpOnly() }
                .build()
        } catch (_: Exception) { null }
    }
}
