// Stand-in for the host program's connection state handler: hands states to the handler and ends the client.
package com.jetbrains.thinclient.connection.handler

import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.thinclient.connection.ConnectionCode
import kotlinx.coroutines.CoroutineScope

abstract class ConnectionStateHandler(scope: CoroutineScope) {
  abstract val sessionTag: String

  abstract suspend fun handleConnectionState(connectionState: ConnectionStateKind)

  abstract suspend fun handleTerminated(exitCode: Int, message: String?)

  suspend fun processConnectionState(state: ConnectionStateKind) {
    handleConnectionState(state)
  }

  fun toConnectionCode(exitCode: Int): ConnectionCode = ConnectionCode.entries[exitCode]

  fun shutdown(exitCode: Int) {
    println("shutdown: exit code $exitCode")
  }
}
