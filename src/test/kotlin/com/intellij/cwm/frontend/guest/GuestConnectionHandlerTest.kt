/*
 * Tests GuestConnectionHandler by handing it connection states and comparing what gets printed.
 * The Messages stub prints each dialog as "title: message", and the ConnectionStateHandler stub
 * prints "shutdown: exit code N". So the printed lines record which dialog appeared and which exit
 * code was used, in that order.
 */
package com.intellij.cwm.frontend.guest

import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.rd.platform.codeWithMe.connection.DeclineReason
import com.jetbrains.thinclient.connection.ConnectionCode
import kotlinx.coroutines.runBlocking
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class GuestConnectionHandlerTest {
  // Hands the state to a handler as the start does and returns the lines that the dialogs and the shutdown print.
  private fun linesFor(state: ConnectionStateKind): List<String> {
    val output = ByteArrayOutputStream()
    val original = System.out
    System.setOut(PrintStream(output, true))
    try {
      // runBlocking supplies the handler's scope and returns only after that scope's child
      // coroutines finish, so their output is captured too.
      runBlocking { GuestConnectionHandler(this).processConnectionState(state) }
    }
    finally {
      // Restoring in finally puts the console back even when the handler throws, as in the
      // SESSION_NOT_FOUND case.
      System.setOut(original)
    }
    // Dropping empty lines removes the blank entry after the last newline, so the size checks
    // count only printed lines.
    return output.toString().lines().filter { it.isNotEmpty() }
  }

  /**
   * The stub numbers codes by ordinal, so for example KICKED_BY_HOST becomes 10.
   */
  private fun terminated(code: ConnectionCode, message: String? = null) = ConnectionStateKind.Terminated(code.number, message)

  @Test
  fun `a declined connection shows its dialog, then shuts down with the reason's code`() {
    assertEquals(listOf("Guest Limit Reached: The host has reached the largest number of guests for this session.",
                        "shutdown: exit code ${ConnectionCode.GUEST_LIMIT_REACHED.number}"),
                 linesFor(ConnectionStateKind.Declined(DeclineReason.GuestLimitReached)))
    // UserDeclined expects no dialog, only a shutdown with CONNECTION_DECLINED's code.
    assertEquals(listOf("shutdown: exit code ${ConnectionCode.CONNECTION_DECLINED.number}"),
                 linesFor(ConnectionStateKind.Declined(DeclineReason.UserDeclined)))
  }

  @Test
  fun `a terminated connection shows its dialog, then shuts down with its code`() {
    assertEquals(listOf("Removed from Session: The host removed you from the session.",
                        "shutdown: exit code ${ConnectionCode.KICKED_BY_HOST.number}"),
                 linesFor(terminated(ConnectionCode.KICKED_BY_HOST)))
    assertEquals(listOf("Session Ended: see you tomorrow", "shutdown: exit code ${ConnectionCode.SESSION_ENDED_BY_HOST.number}"),
                 linesFor(terminated(ConnectionCode.SESSION_ENDED_BY_HOST, "see you tomorrow")))
  }

  @Test
  fun `codes that do not end the client`() {
    // Only the count of printed lines is checked, not which line it is.
    assertEquals(1, linesFor(terminated(ConnectionCode.INVALID_VERSION)).size)
    assertEquals(emptyList(), linesFor(terminated(ConnectionCode.NOT_READY)))
    // The exception must escape linesFor unchanged.
    assertFailsWith<IllegalArgumentException> { linesFor(terminated(ConnectionCode.SESSION_NOT_FOUND)) }
  }
}
