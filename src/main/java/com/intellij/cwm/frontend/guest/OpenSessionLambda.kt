package com.intellij.cwm.frontend.guest

import kotlinx.coroutines.CoroutineScope

// Coroutine body that reports the connection for a client and reacts once it is closed.
internal class OpenSessionLambda(
  private val owner: GuestConnectionHandler,
  private val clientId: Int,
  private val title: String
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val it = owner.`toConnectionCode`(clientId)
    owner.`showConnectionError`(it, title) { notifyClosed(owner, clientId) }
  }

  private fun notifyClosed(owner: GuestConnectionHandler, clientId: Int) {
    owner.`shutdown`(clientId)
  }
}
