// Stand-in for the host program's decline message: a plain sentence that names the reason.
package com.jetbrains.thinclient.connection.messages

import com.jetbrains.rd.platform.codeWithMe.connection.DeclineReason

class DeclineReasonMessage(private val reason: DeclineReason) {
  fun message(): String = "The host declined the connection: $reason."
}
