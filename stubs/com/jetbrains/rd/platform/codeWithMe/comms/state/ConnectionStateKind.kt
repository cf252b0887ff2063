// Stand-in for the host program's connection states that reach the guest.
package com.jetbrains.rd.platform.codeWithMe.comms.state

import com.jetbrains.rd.platform.codeWithMe.connection.DeclineReason

sealed class ConnectionStateKind {
  data class Declined(val reason: DeclineReason) : ConnectionStateKind()

  data class Terminated(val exitCode: Int, val message: String?) : ConnectionStateKind()
}
