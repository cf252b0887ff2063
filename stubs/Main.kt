// The start: does the host program's part, handing one connection state or token pair to the guest's code.
import com.intellij.cwm.frontend.guest.GuestConnectionHandler
import com.intellij.cwm.frontend.guest.TokenManager
import com.intellij.cwm.frontend.guest.TokenSetLambda
import com.jetbrains.codeWithMe.model.TokenPart
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.rd.platform.codeWithMe.connection.DeclineReason
import com.jetbrains.thinclient.connection.ConnectionCode
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) = runBlocking {
  when (args.firstOrNull()) {
    "declined" -> GuestConnectionHandler(this).processConnectionState(ConnectionStateKind.Declined(DeclineReason.valueOf(args[1])))
    "terminated" -> GuestConnectionHandler(this).processConnectionState(
      ConnectionStateKind.Terminated(ConnectionCode.valueOf(args[1]).number, args.getOrNull(2)))
    "token" -> {
      val manager = TokenManager()
      TokenSetLambda(manager, TokenPart(args[1]), TokenPart(args[2])).invoke(this)
      manager.tokens.forEach { (key, value) -> println("${key.value}=${value.value}") }
    }
    else -> println("usage: declined REASON | terminated CODE [MESSAGE] | token KEY VALUE")
  }
}
