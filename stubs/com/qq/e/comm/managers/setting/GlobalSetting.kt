// Stand-in for the GDT ad SDK's global settings (an ad service, not rebuilt): it keeps the privacy
// consent and the personalized state it is given.
package com.qq.e.comm.managers.setting

object GlobalSetting {
    var agreePrivacyStrategy = false
        private set
    private var personalizedState = 0
    private var ignoreNext = false

    fun setAgreePrivacyStrategy(agree: Boolean) {
        agreePrivacyStrategy = agree
    }

    /** Only a test's own call: the next state given is silently refused, as an SDK may do. */
    fun ignoreNextPersonalizedState() {
        ignoreNext = true
    }

    fun setPersonalizedState(state: Int) {
        if (ignoreNext) ignoreNext = false else personalizedState = state
    }

    fun getPersonalizedState(): Int = personalizedState
}
