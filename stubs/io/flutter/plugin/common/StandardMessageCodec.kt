// Stand-in for Flutter's StandardMessageCodec: the in-process messenger passes arguments as they
// are, so the codec only names how a view factory's creation arguments arrive.
package io.flutter.plugin.common

class StandardMessageCodec private constructor() {
    companion object {
        @JvmField
        val INSTANCE = StandardMessageCodec()
    }
}
