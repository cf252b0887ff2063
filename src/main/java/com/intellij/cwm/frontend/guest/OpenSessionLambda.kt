package com.intellij.cwm.frontend.guest

import kotlinx.coroutines.CoroutineScope

// Coroutine body that shows the connection error for an exit code and shuts down once it is closed.
internal class OpenSessionLambda(
  private val owner: GuestConnectionHandler,
  private val exitCode: Int,
  private val message: String
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    owner.showConnectionError(owner.toConnectionCode(exitCode), message) { notifyClosed(owner, exitCode) }
  }

  private fun notifyClosed(owner: GuestConnectionHandler, exitCode: Int) {
    owner.shutdown(exitCode)
  }
}
