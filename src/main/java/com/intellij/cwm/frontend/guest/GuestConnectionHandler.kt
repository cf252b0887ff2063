/*
 * Reacts to guest-side connection states by showing the matching error dialog on the UI thread
 * and, for terminal codes, handing it a shutdown callback. handleConnectionState is the entry
 * point. A Declined state is rewritten into a Terminated one by toTerminatedState and fed back
 * through processConnectionState. A Terminated state goes to handleTerminated, which moves to the
 * EDT and calls showConnectionError. Message keys and text fragments come from the companion,
 * which fills a fixed table in its init block and resolves each entry lazily through
 * decryptString, caching per slot.
 */
package com.intellij.cwm.frontend.guest

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.ui.Messages
import com.intellij.util.application
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.cwm.frontend.notifications.GuestNotifications
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.rd.platform.codeWithMe.connection.DeclineReason
import com.jetbrains.thinclient.connection.ConnectionCode
import com.jetbrains.thinclient.connection.handler.ConnectionStateHandler
import com.jetbrains.thinclient.connection.messages.DeclineReasonMessage
import com.jetbrains.thinclient.PlatformFrontendSplitBundle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The coroutine scope is only passed on to ConnectionStateHandler.
 */
class GuestConnectionHandler(scope: CoroutineScope) : ConnectionStateHandler(scope) {
  /**
   * Evaluated once, at construction; joins a fixed prefix with the current client session's id and
   * is prepended to the error raised for unhandled connection codes.
   */
  override val sessionTag: String =
    "${decryptString(-1552062853, -1552084062, 54324298439557L.toInt())}${ClientSessionsUtil.getCurrentSession(application).clientId.value}"

  /**
   * Only Declined and Terminated states lead anywhere; every other state kind returns without
   * effect.
   */
  override suspend fun handleConnectionState(connectionState: ConnectionStateKind) {
    if (connectionState is ConnectionStateKind.Declined) {
      // The return keeps a converted Declined state from also reaching the Terminated branch in
      // this call; the converted state re-enters through processConnectionState instead.
      processConnectionState(connectionState.toTerminatedState())
      return
    }

    if (connectionState is ConnectionStateKind.Terminated) {
      handleTerminated(connectionState.exitCode, connectionState.message)
    }
  }

  override suspend fun handleTerminated(exitCode: Int, message: String?) {
    // showConnectionError asserts it runs on the EDT, so this switch is required;
    // ModalityState.any() lets the dialog appear even while another modal dialog is open.
    withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      // The exit code is mapped back to a ConnectionCode, and shutdown with the same exit code is
      // passed as the close callback, so it runs only where the chosen branch calls or forwards
      // onClose.
      showConnectionError(toConnectionCode(exitCode), message) { shutdown(exitCode) }
    }
  }

  /**
   * Must be called on the EDT. onClose defaults to null so callers can show a dialog without any
   * follow-up action.
   */
  internal fun showConnectionError(connectionCode: ConnectionCode, message: String?, onClose: (() -> Unit)? = null) {
    val stringKey = 133930634520696L.toInt()
    ThreadingAssertions.assertEventDispatchThread()
    // Any code not listed falls into else, which throws an IllegalStateException carrying
    // sessionTag and the code.
    when (connectionCode) {
      // Not-ready codes show nothing and never call onClose, so the session is left running.
      ConnectionCode.NOT_READY_RETRY -> Unit
      ConnectionCode.NOT_READY -> Unit
      // These declines have no dialog of their own and run the callback at once.
      ConnectionCode.CONNECTION_DECLINED -> onClose?.invoke()
      ConnectionCode.DECLINED_AGENT_KILLED -> onClose?.invoke()
      ConnectionCode.GUEST_LIMIT_REACHED -> GuestNotifications.showGuestLimitReachedDialog(onClose = onClose)
      // Shows a plain error dialog and does not pass onClose, so no close callback runs for this
      // code.
      ConnectionCode.INVALID_VERSION -> Messages.showErrorDialog(PlatformFrontendSplitBundle.message(decryptString(-669346428, -669330381, stringKey)),
                                                           PlatformFrontendSplitBundle.message(decryptString(-669346429, -669336516, stringKey)))
      ConnectionCode.NO_RETRIES_LEFT -> GuestNotifications.showNoRetriesLeftDialog(onClose = onClose)
      // A null message throws IllegalArgumentException instead of showing the dialog, and onClose
      // is not run.
      ConnectionCode.SESSION_NOT_FOUND -> GuestNotifications.showSessionNotFoundDialog(message ?: throw IllegalArgumentException(decryptString(-669346430, -669347647, stringKey)), onClose = onClose)
      ConnectionCode.CONNECTION_DECLINED_CLIENT -> GuestNotifications.showCwmConnectionDeclinedDialog(message, onClose = onClose)
      ConnectionCode.FREE_SESSION_ENDED -> GuestNotifications.showFreeSessionEndedDialog(onClose = onClose)
      ConnectionCode.KICKED_BY_HOST -> GuestNotifications.showKickedByHostDialog(onClose = onClose)
      ConnectionCode.SESSION_ENDED_BY_HOST -> GuestNotifications.showSessionEndedByHostDialog(message, onClose = onClose)
      ConnectionCode.HOST_EXITING -> GuestNotifications.showCwmHostExitingDialog(message, onClose = onClose)
      // Without a message, a bundle text is used as the fallback, the same one as for ERROR below.
      ConnectionCode.OTHER_CONTROLLER_LAUNCHED -> GuestNotifications.showCwmErrorDialog(message ?: CodeWithMeCommonBundle.message(decryptString(-669346431, 669349281, stringKey)), onClose = onClose)
      ConnectionCode.ERROR -> GuestNotifications.showCwmErrorDialog(message ?: CodeWithMeCommonBundle.message(decryptString(-669346431, 669349281, stringKey)), onClose = onClose)
      else -> error("${sessionTag}${decryptString(-669346432, 669322847, stringKey)}$connectionCode")
    }
  }

  /**
   * Only three decline reasons are convertible; any other reason throws IllegalStateException. For
   * example, GuestLimitReached becomes GUEST_LIMIT_REACHED with that reason's message, which
   * showConnectionError maps to the guest-limit dialog.
   */
  private fun ConnectionStateKind.Declined.toTerminatedState(): ConnectionStateKind.Terminated {
    val (code, message) = when (reason) {
      DeclineReason.GuestLimitReached -> ConnectionCode.GUEST_LIMIT_REACHED to DeclineReasonMessage(DeclineReason.GuestLimitReached).message()
      DeclineReason.OtherControllerLaunched -> ConnectionCode.OTHER_CONTROLLER_LAUNCHED to DeclineReasonMessage(DeclineReason.OtherControllerLaunched).message()
      DeclineReason.UserDeclined -> ConnectionCode.CONNECTION_DECLINED to DeclineReasonMessage(DeclineReason.UserDeclined).message()
      else -> error("${decryptString(804631064, -804638819, 121121568067567L.toInt())}$reason")
    }
    // The code travels as its number in exitCode, the field handleConnectionState passes on to
    // handleTerminated.
    return ConnectionStateKind.Terminated(code.number, message)
  }

  companion object {
    /**
     * Holds the packed text per slot; decryptedStrings caches resolved text at the same slot, so
     * both arrays must keep the same size.
     */
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    init {
      // Nine slots; the slot computed in decryptString must fall in 0..8 or the array access
      // throws.
      val strings = arrayOfNulls<String>(9)
      var count = unpackStrings("", 2, 84, strings, 0)
      // The second call starts at the count returned by the first, so both sources fill
      // consecutive slots without overlap.
      count = unpackStrings("", 30, 21, strings, count)
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(9)
    }

    // Reads length-prefixed chunks from the packed data, unmasks each one and stores it from the given slot on.
    private fun unpackStrings(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var position = 0
      // The first chunk's length comes from firstLength; each later chunk is preceded by one char
      // whose code is its length. With firstLength 2, the first two chars form one entry and the
      // next char gives the following length.
      while (position < data.length) {
        val chars = data.substring(position, position + length).toCharArray()
        var index = 0
        do {
          // Each char is XORed with key and a position mask that repeats every seven chars, so
          // index 7 gets the same mask as index 0.
          chars[index] = (chars[index].code xor (key xor chunkMask(index))).toChar()
          index++
        } while (index < chars.size)
        target[count++] = String(chars).intern()
        position += length
        // Returning here avoids reading a length char past the end of data.
        if (position >= data.length) {
          return count
        }
        length = data[position].code
        position++
      }
      return count
    }

    /**
     * Mask for a char's position within its chunk; positions 0 and 6 both get 33.
     */
    private fun chunkMask(index: Int): Int = when (index % 7) {
      0 -> 33
      1 -> 16
      2 -> 28
      3 -> 125
      4 -> 29
      5 -> 36
      else -> 33
    }

    // Decodes a packed string constant on first use and caches the result.
    private fun decryptString(index: Int, seed: Int, key: Int): String {
      // Folds the arguments into a 16-bit slot by XORing index and key with a fixed constant and
      // dropping the upper bits; the same arguments always reach the same slot, so repeated calls
      // hit the cache.
      val slot = (index xor key xor 0xffffbdff.toInt()) and 0xffff
      val cached = decryptedStrings[slot]
      if (cached != null) {
        return cached
      }
      // A slot with no stored entry returns an empty string, and nothing is cached for it.
      val chars = encryptedStrings[slot]?.toCharArray() ?: return ""
      // The first stored char, read before any change, picks an offset through substitution; only
      // its low byte counts.
      val shift = substitution(chars[0].code and 0xff)
      val mixed = seed xor key
      // Even positions start from the low byte of seed xor key, odd positions from the next byte,
      // each lowered by the offset and wrapped into 0..255. Example: low byte 10 with offset 40
      // gives -30, wrapped to 226.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (position in chars.indices) {
        if (position % 2 == 0) {
          chars[position] = (chars[position].code xor evenKey).toChar()
          // The next even key is the current key rotated right by three bits within a byte, XORed
          // with the char just produced and masked to a byte; key 1 rotates to 32 before the XOR.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
        }
        else {
          // Odd positions keep their own rolling key, updated the same way, so the two interleaved
          // sequences never affect each other.
          chars[position] = (chars[position].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
        }
      }
      val decrypted = String(chars).intern()
      // Storing the result at its slot lets later calls skip the transform.
      decryptedStrings[slot] = decrypted
      return decrypted
    }

    /**
     * Maps a byte to an offset through a fixed table; 255, the only byte not listed, falls to else
     * and gets 221.
     */
    private fun substitution(value: Int): Int = when (value) {
      0 -> 39
      1 -> 46
      2 -> 173
      3 -> 73
      4 -> 148
      5 -> 144
      6 -> 55
      7 -> 69
      8 -> 217
      9 -> 234
      10 -> 149
      11 -> 20
      12 -> 70
      13 -> 226
      14 -> 131
      15 -> 240
      16 -> 143
      17 -> 236
      18 -> 114
      19 -> 18
      20 -> 56
      21 -> 222
      22 -> 203
      23 -> 252
      24 -> 27
      25 -> 11
      26 -> 237
      27 -> 215
      28 -> 3
      29 -> 196
      30 -> 238
      31 -> 156
      32 -> 85
      33 -> 231
      34 -> 72
      35 -> 112
      36 -> 135
      37 -> 81
      38 -> 136
      39 -> 162
      40 -> 15
      41 -> 77
      42 -> 138
      43 -> 243
      44 -> 255
      45 -> 160
      46 -> 60
      47 -> 200
      48 -> 224
      49 -> 105
      50 -> 108
      51 -> 40
      52 -> 227
      53 -> 233
      54 -> 202
      55 -> 225
      56 -> 35
      57 -> 120
      58 -> 199
      59 -> 123
      60 -> 71
      61 -> 155
      62 -> 53
      63 -> 82
      64 -> 146
      65 -> 2
      66 -> 65
      67 -> 151
      68 -> 84
      69 -> 205
      70 -> 147
      71 -> 249
      72 -> 218
      73 -> 93
      74 -> 19
      75 -> 127
      76 -> 213
      77 -> 235
      78 -> 96
      79 -> 230
      80 -> 174
      81 -> 164
      82 -> 247
      83 -> 193
      84 -> 241
      85 -> 186
      86 -> 74
      87 -> 59
      88 -> 109
      89 -> 58
      90 -> 107
      91 -> 208
      92 -> 13
      93 -> 36
      94 -> 184
      95 -> 161
      96 -> 172
      97 -> 229
      98 -> 204
      99 -> 207
      100 -> 129
      101 -> 87
      102 -> 83
      103 -> 41
      104 -> 66
      105 -> 209
      106 -> 90
      107 -> 158
      108 -> 25
      109 -> 211
      110 -> 8
      111 -> 185
      112 -> 214
      113 -> 176
      114 -> 89
      115 -> 110
      116 -> 49
      117 -> 51
      118 -> 171
      119 -> 248
      120 -> 22
      121 -> 57
      122 -> 201
      123 -> 251
      124 -> 250
      125 -> 50
      126 -> 111
      127 -> 210
      128 -> 116
      129 -> 79
      130 -> 44
      131 -> 152
      132 -> 80
      133 -> 92
      134 -> 189
      135 -> 103
      136 -> 182
      137 -> 246
      138 -> 33
      139 -> 95
      140 -> 216
      141 -> 4
      142 -> 31
      143 -> 154
      144 -> 197
      145 -> 24
      146 -> 153
      147 -> 165
      148 -> 115
      149 -> 94
      150 -> 157
      151 -> 179
      152 -> 91
      153 -> 142
      154 -> 130
      155 -> 137
      156 -> 9
      157 -> 188
      158 -> 99
      159 -> 37
      160 -> 54
      161 -> 232
      162 -> 26
      163 -> 52
      164 -> 42
      165 -> 117
      166 -> 169
      167 -> 159
      168 -> 140
      169 -> 223
      170 -> 86
      171 -> 191
      172 -> 168
      173 -> 21
      174 -> 245
      175 -> 195
      176 -> 75
      177 -> 61
      178 -> 244
      179 -> 194
      180 -> 239
      181 -> 68
      182 -> 1
      183 -> 150
      184 -> 63
      185 -> 106
      186 -> 132
      187 -> 170
      188 -> 253
      189 -> 0
      190 -> 219
      191 -> 177
      192 -> 29
      193 -> 62
      194 -> 102
      195 -> 139
      196 -> 166
      197 -> 5
      198 -> 16
      199 -> 126
      200 -> 67
      201 -> 98
      202 -> 145
      203 -> 242
      204 -> 64
      205 -> 141
      206 -> 7
      207 -> 17
      208 -> 10
      209 -> 88
      210 -> 78
      211 -> 212
      212 -> 14
      213 -> 124
      214 -> 38
      215 -> 122
      216 -> 45
      217 -> 167
      218 -> 34
      219 -> 6
      220 -> 163
      221 -> 228
      222 -> 125
      223 -> 104
      224 -> 133
      225 -> 47
      226 -> 43
      227 -> 180
      228 -> 119
      229 -> 187
      230 -> 23
      231 -> 190
      232 -> 192
      233 -> 183
      234 -> 113
      235 -> 100
      236 -> 220
      237 -> 181
      238 -> 101
      239 -> 97
      240 -> 118
      241 -> 30
      242 -> 28
      243 -> 12
      244 -> 32
      245 -> 198
      246 -> 254
      247 -> 134
      248 -> 175
      249 -> 121
      250 -> 206
      251 -> 178
      252 -> 76
      253 -> 48
      254 -> 128
      else -> 221
    }
  }
}
