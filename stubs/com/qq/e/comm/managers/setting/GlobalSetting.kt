// Stand-in for the GDT ad SDK's global settings (an ad service, not rebuilt): it keeps the privacy
// consent and the personalized state it is given.
package com.qq.e.comm.managers.setting

object GlobalSetting {
    var agreePrivacyStrategy = false
        private set
    private var personalizedState = 0

    fun setAgreePrivacyStrategy(agree: Boolean) {
        agreePrivacyStrategy = agree
    }

    fun setPersonalizedState(state: Int) {
        personalizedState = state
    }

    fun getPersonalizedState(): Int = personalizedState
}
