// Stand-in for the host program's message bundle: its texts are not here, so a key reads as itself.
package com.jetbrains.thinclient

object PlatformFrontendSplitBundle {
  fun message(key: String, vararg params: Any): String = key
}
