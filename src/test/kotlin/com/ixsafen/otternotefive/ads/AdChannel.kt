package com.ixsafen.otternotefive.ads

import com.ixsafen.otternotefive.AppHost

/** Dart's side of an ad channel, whose replies and pushed events are maps. */
class AdChannel(private val host: AppHost, private val name: String) {
    fun call(method: String, arguments: Map<String, Any?> = emptyMap()) = host.call(name, method, arguments).value as Map<*, *>

    /** Each pushed event's outcome, in order. */
    fun events() = host.events.map { outcome(it.third) }

    companion object {
        /** "event code" of a reply or event. */
        fun outcome(reply: Any?) = (reply as Map<*, *>).let { "${it["event"]} ${it["code"]}" }
    }
}
