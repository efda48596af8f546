/*
 * Tracks at most one interstitial session at a time, with every method synchronized on a private
 * lock. A caller reserves a session to get a token, installs the loaded ad, takes it once for
 * showing, may mark it exposed, and then consumes the session with its token. dismiss clears
 * whatever session is active without needing a token. A token that no longer matches the active
 * session makes methods return false or null, so callbacks from an older session cannot change a
 * newer one.
 */
package com.ixsafen.otternotefive.ads.gdt

/** Thread-safe lifecycle coordinator for interstitial ad sessions. */
class InterstitialSessionCoordinator<Ad : Any, Result : Any> {
    /**
     * Not a data class, so tokens compare by reference; the generation number is carried but not
     * used for matching.
     */
    class Token(val generation: Int)

    data class Completion<Result : Any>(
        val result: Result,
        val exposed: Boolean
    )

    data class Dismissed<Ad : Any, Result : Any>(
        val ad: Ad?,
        val result: Result,
        val exposed: Boolean
    )

    private data class Session<Ad : Any, Result : Any>(
        val token: Token,
        var ad: Ad? = null,
        var showStarted: Boolean = false,
        var exposed: Boolean = false,
        val result: Result
    )

    private val lock = Any()
    private var nextGeneration = 0
    private var active: Session<Ad, Result>? = null

    fun reserve(result: Result): Token? = synchronized(lock) {
        if (active != null) return null
        Token(++nextGeneration).also {
            active = Session(token = it, result = result)
        }
    }

    fun installAd(token: Token, ad: Ad): Boolean = synchronized(lock) {
        val current = active ?: return false
        if (current.token != token) return false
        current.ad = ad
        true
    }

    fun currentAd(token: Token): Ad? = synchronized(lock) {
        active?.takeIf { it.token == token }?.ad
    }

    /**
     * Returns the ad at most once per session. It returns null if no ad is installed yet or
     * showing has already started.
     */
    fun takeAdForShow(token: Token): Ad? = synchronized(lock) {
        val current = active ?: return null
        if (current.token != token || current.showStarted) return null
        val ad = current.ad ?: return null
        current.showStarted = true
        ad
    }

    fun isCurrent(token: Token): Boolean = synchronized(lock) {
        active?.token == token
    }

    fun isCurrentAd(token: Token, ad: Ad): Boolean = synchronized(lock) {
        val current = active ?: return false
        // The ad must be the same instance, not merely an equal one.
        current.token == token && current.ad === ad
    }

    fun markExposed(token: Token): Boolean = synchronized(lock) {
        val current = active ?: return false
        if (current.token != token) return false
        current.exposed = true
        true
    }

    fun consumeWithExposure(token: Token): Completion<Result>? = synchronized(lock) {
        val current = active ?: return null
        if (current.token != token) return null
        active = null
        Completion(current.result, current.exposed)
    }

    fun consume(token: Token): Result? = synchronized(lock) {
        val current = active ?: return null
        if (current.token != token) return null
        active = null
        current.result
    }

    fun dismiss(): Dismissed<Ad, Result>? = synchronized(lock) {
        val current = active ?: return null
        active = null
        Dismissed(current.ad, current.result, current.exposed)
    }
}
