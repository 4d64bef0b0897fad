/*
 * Bridges the Android WebView cookie store and Java's default CookieHandler, and adds helpers to
 * read, write and expire cookies in that WebView store. startSync installs a handler that serves
 * the WebView cookie string as the Cookie header and copies Set-Cookie values back, so both sides
 * share one cookie jar. Reads split the store's "name=value; name=value" string and URL-decode the
 * values, while writes URL-encode the value and add path=/ and the domain. Removal overwrites
 * matching names with already-expired cookies across host, parent-domain and path candidates.
 * Writes and removals finish by flushing the store through syncCookie.
 */
package com.galvivo.core

import java.net.CookieHandler
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder

object CookieManager {

    /**
     * Handler installed as the process-wide default by startSync. It keeps no cookies of its own
     * and delegates every read and write to the WebView store.
     */
    private val HttpClientCookieHandler = object : CookieHandler() {
        // Fetched once, when this handler object is created, and reused for all later get and put
        // calls.
        val webViewCookieManager = android.webkit.CookieManager.getInstance()

        override fun get(uri: URI?, requestHeaders: Map<String, List<String>>?): Map<String, List<String>> {
            // getCookie gives null when nothing matches. The returned map therefore always holds
            // one Cookie entry, which is an empty string when the store has nothing for the URI.
            val cookie = webViewCookieManager.getCookie(uri?.toString()) ?: ""
            val cookies = mutableMapOf<String, List<String>>().apply {
                put("Cookie", listOf(cookie))
            }
            return cookies
        }

        override fun put(uri: URI?, responseHeaders: Map<String?, List<String?>>?) {
            responseHeaders?.forEach {
                // Header names are compared case-insensitively. A null key, such as a status-line
                // entry, makes equals return false and is skipped.
                if (it.key.equals("Set-Cookie", true) || it.key.equals("Set-Cookie2", true)) {
                    // Each header value is stored as a whole Set-Cookie line under the request
                    // URI, so attributes like path and expiry are parsed by the WebView store.
                    it.value?.forEach { entry ->
                        webViewCookieManager.setCookie(uri.toString(), entry)
                    }
                }
            }
        }
    }


    /*
     * WebView Cookie 와 java.net.HttpClient Cookie 를 동기화
     */
    fun startSync() {
        if (CookieHandler.getDefault() != null) {
            // An identity check makes repeated calls a no-op. Any other default handler fails this
            // check and is replaced below.
            if (CookieHandler.getDefault() === HttpClientCookieHandler) {
                // 이미 동기화 되어있음
                return
            }
        }

        CookieHandler.setDefault(HttpClientCookieHandler)
    }

    @Deprecated("4.16.4")
    fun stopSync() {

    }

    /**
     * Example: "a=1; b=x%20y" gives {a=1, b=x y}. A part without "=" or with an empty value, such
     * as "k=", ends up with one element after the trailing empty string is dropped, so it is
     * skipped. For a repeated name, the later value overwrites the earlier one.
     */
    fun getCookie(domain: String): Map<String, String> {

        val cookieManager = android.webkit.CookieManager.getInstance()
        val cookies = cookieManager.getCookie(domain)
        val map = mutableMapOf<String, String>()

        if (cookies != null) {
            val cookie = cookies.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (c in cookie) {
                val pair = c.split("=".toRegex(), 2).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (pair.size > 1) {
                    try {
                        val key = URLDecoder.decode(pair[0], "UTF-8")
                        val value = URLDecoder.decode(pair[1], "UTF-8")
                        // Only one leading space is removed, which covers the space that follows
                        // each ";" separator.
                        map[if (key.startsWith(" ")) key.substring(1) else key] = value
                    } catch (e: Exception) {
                        // A decode failure drops only that pair, and the loop continues with the
                        // rest.
                        Logger.coreLog(
                            "[CookieManager] getCookie() e: ${e.message}",
                            Logger.LogType.Warning
                        )
                    }
                }
            }
        }
        return map
    }

    /**
     * to get the value by key
     *
     * @param domain
     * @param key
     * @return
     */
    fun getCookie(domain: String, key: String): List<String> {

        val cookieManager = android.webkit.CookieManager.getInstance()
        val cookies = cookieManager.getCookie(domain)
        val cookiesList = mutableListOf<String>()

        if (cookies != null) {
            val cookie = cookies.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (c in cookie) {
                val pair = c.split("=".toRegex(), 2).dropLastWhile { it.isEmpty() }.toTypedArray()
                // Names are compared case-insensitively after one leading space is removed, and
                // the name itself is not URL-decoded. Every match is collected, so the same name
                // stored under different paths yields several values.
                if (pair.size > 1 && key.equals(pair[0].removePrefix(" "), true)) {
                    val value: String = pair[1]

                    try {
                        val valueDecoded: String = URLDecoder.decode(value, "UTF-8")
                        cookiesList.add(valueDecoded)
                    } catch (e: Exception) {
                        Logger.coreLog(
                            "[CookieManager] getCookie() e: ${e.message}",
                            Logger.LogType.Warning
                        )
                    }
                }
            }
        }
        return cookiesList
    }


    /**
     * Save cookies
     */
    fun setCookie(domain: String, key: String, value: String) {

        val cookieManager = android.webkit.CookieManager.getInstance()
        // Turns on cookie acceptance for the app's WebViews before writing.
        cookieManager.setAcceptCookie(true)

        try {
            // Only the value is encoded. For example, "a b" becomes "a+b", which getCookie decodes
            // back to "a b". The key is written as given.
            val valueInput = URLEncoder.encode(value, "UTF-8")
            // The same domain string serves as the URL for setCookie and as the domain attribute.
            val cookie: String = String.format("%s=%s; path=/; domain=%s", key, valueInput, domain)
            cookieManager.setCookie(domain, cookie)
        } catch (e: Exception) {
            Logger.coreLog("[CookieManager] setCookie() e: ${e.message}", Logger.LogType.Warning)
        }
        syncCookie()
    }

    /**
     * Set cookies
     *
     * @param domain
     * @param mapCookie
     */
    fun setCookie(domain: String, mapCookie: Map<String, String>) {

        val cookieManager = android.webkit.CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)

        mapCookie.forEach { (key: String, value: String?) ->
            try {
                // Kotlin types this value as non-null, so the empty-string fallback only matters
                // if a null arrives from Java callers.
                val valueInput = URLEncoder.encode(value ?: String(), "UTF-8")
                // This format ends with ";", unlike the single-pair version. Both use path=/.
                val cookie = String.format(
                    "%s=%s; path=/; domain=%s;", key, valueInput, domain
                )
                cookieManager.setCookie(domain, cookie)
            } catch (e: Exception) {
                Logger.coreLog("[CookieManager] setCookie() e: ${e.message}", Logger.LogType.Warning)
            }
        }

        syncCookie()
    }

    /**
     * Delete the cookie corresponding to the specified key
     * 지정한 URL의 host 와 모든 상위 도메인, 경로에 대해 해당 이름의 쿠키를 만료 시킵니다.
     *
     * [domain]:쿠키를 삭제할 URL
     * [key]:삭제하려는 쿠키의 이름
     */
    fun removeCookie(domain: String, key: String) {
        val cookieManager = android.webkit.CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)

        // When the store has no cookies for this URL, the method returns without expiring or
        // flushing anything.
        val cookies = cookieManager.getCookie(domain) ?: return

        // Collects the stored names that equal key ignoring case. Distinct spellings are kept
        // separately, so each one is expired.
        val names = cookies
            .split(";".toRegex())
            .dropLastWhile { it.isEmpty() }
            .mapNotNull { it.substringBefore("=").trim().takeIf { name -> name.isNotEmpty() } }
            .filter { it.equals(key, true) }
            .distinct()

        expireCookies(domain, names)
    }

    fun removeCookie(domain: String) {
        val cookieManager = android.webkit.CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)

        val cookies = cookieManager.getCookie(domain) ?: return

        // Collects every distinct cookie name visible for this URL.
        val names = cookies
            .split(";".toRegex())
            .dropLastWhile { it.isEmpty() }
            .mapNotNull { it.substringBefore("=").trim().takeIf { name -> name.isNotEmpty() } }
            .distinct()

        expireCookies(domain, names)
    }

    /**
     * 쿠키 만료 처리
     *
     * 현재 url의 host 와 모든 상위 도메인 및 경로에 대해 쿠키 삭제를 시도
     */
    private fun expireCookies(url: String, names: List<String>) {
        // 선행 조건 체크 ―name이 없으면 할 일 없음
        if (names.isEmpty()) return

        val cookieManager = android.webkit.CookieManager.getInstance()
        // A malformed URL becomes null here, and the host is then cut out of the raw string by the
        // fallback below.
        val uri = runCatching { URI(url) }.getOrNull()

        // URL에서 host 추출
        val host = uri?.host ?: url
            .substringAfter("://")
            .substringBefore("/")
            .substringBefore(":")
            .removePrefix(".")

        // [1] domain 값 후보 ── host 자신 + 모든 상위 도메인
        val labels = host.split(".").filter { it.isNotEmpty() }
        // Example: host "m.shop.example.com" gives "m.shop.example.com", "shop.example.com",
        // "example.com" and "com".
        val domainCandidates = labels.indices.map { i ->
            labels.subList(i, labels.size).joinToString(".")
        }

        // [2] path 후보 ── 루트 + 각 경로 단계
        val pathCandidates = mutableListOf("/")
        var pathPrefix = ""
        (uri?.path ?: "").split("/").filter { it.isNotEmpty() }.forEach {
            pathPrefix += "/$it"
            pathCandidates += pathPrefix
            pathCandidates += "$pathPrefix/"
        }

        // A null scheme compares as false, so no Secure variants are written.
        val isSecure = uri?.scheme.equals("https", ignoreCase = true)

        // Each name gets, for every path, one host-only write plus one write per domain candidate,
        // and the count doubles over https. With 4 labels and 5 paths over https, that is 5 × 5 ×
        // 2 = 50 writes.
        names.forEach { name ->
            pathCandidates.forEach { path ->
                // host-only (domain 미지정) – secure 두 가지 다
                cookieManager.setCookie(url, "$name=; path=$path; expires=Thu, 01 Jan 1970 00:00:00 GMT")
                if (isSecure) cookieManager.setCookie(url, "$name=; path=$path; expires=Thu, 01 Jan 1970 00:00:00 GMT; Secure")

                domainCandidates.forEach { dom ->
                    cookieManager.setCookie(url, "$name=; path=$path; domain=$dom; expires=Thu, 01 Jan 1970 00:00:00 GMT")
                    if (isSecure) cookieManager.setCookie(url, "$name=; path=$path; domain=$dom; expires=Thu, 01 Jan 1970 00:00:00 GMT; Secure")
                }
            }
        }

        syncCookie()

        // Reads the store again after flushing. Any requested name that is still visible is only
        // logged and is not retried.
        cookieManager.getCookie(url)?.let {
            val cookies = it.split(";".toRegex())
                .mapNotNull { cookie -> cookie.substringBefore("=").trim().takeIf { name -> name.isNotEmpty() } }
                .filter { cookie -> names.any { n -> n.equals(cookie, ignoreCase = true) } }

            if (cookies.isNotEmpty()) {
                Logger.coreLog(
                    "[CookieManager] expireCookies() cookies still remain: $cookies",
                    Logger.LogType.Warning
                )
            }
        }
    }

    private fun syncCookie() {
        // Writes the in-memory WebView cookies to persistent storage.
        android.webkit.CookieManager.getInstance().flush()
    }

}
