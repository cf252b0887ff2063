package com.intellij.cwm.frontend.guest

import com.jetbrains.codeWithMe.model.TokenPart

// Keeps the token parts that are handed over, each value under its key.
class TokenManager {
  private val keptTokens = mutableMapOf<TokenPart, TokenPart>()

  val tokens: Map<TokenPart, TokenPart>
    get() = keptTokens

  fun setToken(key: TokenPart, value: TokenPart) {
    keptTokens[key] = value
  }
}
