// Stand-in for the host program's protocol model: one part of a token.
package com.jetbrains.codeWithMe.model

data class TokenPart(val value: String)
