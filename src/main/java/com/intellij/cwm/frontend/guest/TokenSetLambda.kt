package com.intellij.cwm.frontend.guest

import com.jetbrains.codeWithMe.model.TokenPart
import kotlinx.coroutines.CoroutineScope

// Coroutine body that hands the token pair over to the owner.
internal class TokenSetLambda(
  private val owner: TokenManager,
  private val key: TokenPart,
  private val value: TokenPart
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    owner.setToken(key, value)
  }
}
