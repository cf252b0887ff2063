/*
 * Checks that invoking a TokenSetLambda stores its key and value in the TokenManager. TokenPart is
 * a data class, so equal strings compare equal in the map.
 */
package com.intellij.cwm.frontend.guest

import com.jetbrains.codeWithMe.model.TokenPart
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

class TokenSetLambdaTest {
  @Test
  fun `the handed value is kept under its key`() {
    val manager = TokenManager()
    runBlocking { TokenSetLambda(manager, TokenPart("sessionKey"), TokenPart("s3cret")).invoke(this) }
    assertEquals(mapOf(TokenPart("sessionKey") to TokenPart("s3cret")), manager.tokens)
  }
}
