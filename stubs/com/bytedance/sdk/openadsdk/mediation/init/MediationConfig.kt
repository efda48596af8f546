// Stand-in for the CSJ ad SDK's mediation config (an ad service, not rebuilt): the stand-in
// mediates nothing, so the config holds nothing.
package com.bytedance.sdk.openadsdk.mediation.init

class MediationConfig private constructor() {
    class Builder {
        fun build() = MediationConfig()
    }
}
