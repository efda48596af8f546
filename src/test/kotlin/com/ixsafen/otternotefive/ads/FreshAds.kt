package com.ixsafen.otternotefive.ads

import com.bytedance.sdk.openadsdk.TTAdSdk
import com.ixsafen.otternotefive.ads.gdt.GdtAdManager
import com.qq.e.comm.managers.GDTAdSdk
import com.qq.e.comm.managers.setting.GlobalSetting

/**
 * The ad managers and SDK stand-ins are process-wide objects, and Robolectric runs every test in
 * one process: this puts them back as a new process has them.
 */
object FreshAds {
    fun reset() {
        // The first constant of CsjAdManager's nested State enum, looked up by its binary name
        // CsjAdManager$State, is taken as the not-started state.
        val notStarted = Class.forName("${CsjAdManager::class.java.name}\$State").enumConstants.first()
        set(CsjAdManager, "state" to notStarted, "lastInitConfig" to null, "pendingSplashSession" to null)
        (field(CsjAdManager, "pendingResults").get(CsjAdManager) as MutableList<*>).clear()
        set(TTAdSdk, "started" to false, "config" to null)
        set(CsjAdManager.rewardSessions, "active" to null)
        set(GdtAdManager, "initialized" to false, "config" to null, "splashResult" to null, "interstitialOwner" to null)
        // Each of GdtAdManager's two session coordinators has its own active field to clear.
        listOf("rewardSessions", "interstitialSessions").forEach { set(field(GdtAdManager, it).get(GdtAdManager), "active" to null) }
        set(GDTAdSdk, "appId" to null)
        set(GlobalSetting, "agreePrivacyStrategy" to false, "personalizedState" to 0)
    }

    /**
     * getDeclaredField finds only fields declared on the object's own class, not inherited ones.
     * isAccessible lets private fields be read and written.
     */
    private fun field(target: Any, name: String) = target.javaClass.getDeclaredField(name).apply { isAccessible = true }

    /**
     * Writes the pairs in order. A misspelt or renamed field throws NoSuchFieldException, so reset
     * fails loudly instead of leaving state behind.
     */
    private fun set(target: Any, vararg values: Pair<String, Any?>) =
        values.forEach { (name, value) -> field(target, name).set(target, value) }
}
