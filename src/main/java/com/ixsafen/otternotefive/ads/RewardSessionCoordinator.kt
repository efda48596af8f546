/*
 * Allows at most one reward session at a time, with every operation synchronized on one lock so
 * state stays consistent across threads. reserve issues a Token, and later calls must present it.
 * markLoaded and markShowing advance the phase, and consume or consumeOwnedBy end the session,
 * returning a Completion that records how far it got.
 */
package com.ixsafen.otternotefive.ads

internal class RewardSessionCoordinator<Owner : Any> {

    enum class Phase {
        LOADING,
        LOADED,
        SHOWING,
    }

    /**
     * Token is not a data class, so tokens compare by identity. A stale token from an earlier
     * session never matches, even with the same sessionId.
     */
    class Token internal constructor(
        val generation: Int,
        val sessionId: String,
    )

    data class Completion<Owner : Any>(
        val sessionId: String,
        val owner: Owner,
        val phase: Phase,
    ) {
        val shown: Boolean
            get() = phase == Phase.SHOWING
    }

    private data class Session<Owner : Any>(
        val token: Token,
        val owner: Owner,
        var phase: Phase = Phase.LOADING,
    )

    private val lock = Any()
    private var nextGeneration = 0
    private var active: Session<Owner>? = null

    fun reserve(sessionId: String, owner: Owner): Token? = synchronized(lock) {
        // reserve returns null while another session is active, and the caller must not proceed.
        if (active != null) return@synchronized null
        val token = Token(
            generation = ++nextGeneration,
            sessionId = sessionId,
        )
        active = Session(token = token, owner = owner)
        token
    }

    fun isCurrent(token: Token): Boolean = synchronized(lock) {
        active?.token == token
    }

    fun markLoaded(token: Token): Boolean = synchronized(lock) {
        val session = active ?: return@synchronized false
        if (session.token != token || session.phase != Phase.LOADING) return@synchronized false
        session.phase = Phase.LOADED
        true
    }

    fun markShowing(token: Token): Boolean = synchronized(lock) {
        val session = active ?: return@synchronized false
        // markShowing accepts a session in either LOADING or LOADED, and a repeated call returns
        // false.
        if (session.token != token || session.phase == Phase.SHOWING) return@synchronized false
        session.phase = Phase.SHOWING
        true
    }

    fun consume(token: Token): Completion<Owner>? = synchronized(lock) {
        val session = active ?: return@synchronized null
        if (session.token != token) return@synchronized null
        active = null
        session.toCompletion()
    }

    fun consumeOwnedBy(owner: Owner): Completion<Owner>? = synchronized(lock) {
        val session = active ?: return@synchronized null
        // The owner is compared by identity, which lets an owner end its session without holding
        // the token.
        if (session.owner !== owner) return@synchronized null
        active = null
        session.toCompletion()
    }

    private fun Session<Owner>.toCompletion(): Completion<Owner> = Completion(
        sessionId = token.sessionId,
        owner = owner,
        phase = phase,
    )
}
