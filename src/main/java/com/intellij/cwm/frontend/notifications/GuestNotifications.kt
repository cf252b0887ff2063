/*
 * Shows the error dialogs that tell a guest why its connection ended. Each public method passes a
 * key prefix and an optional message to showDialog. showDialog reads the title under
 * "<prefix>.title" and the text under "<prefix>.text" from CodeWithMeCommonBundle, shows an error
 * dialog, and only then runs the caller's onClose callback.
 */
package com.intellij.cwm.frontend.notifications

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.openapi.ui.Messages

// Dialogs that tell the guest why the connection ended.
object GuestNotifications {
  /**
   * The message is null here, so the dialog text always comes from the bundle.
   */
  fun showGuestLimitReachedDialog(onClose: (() -> Unit)? = null) = showDialog("guest.limit.reached", null, onClose)

  fun showNoRetriesLeftDialog(onClose: (() -> Unit)? = null) = showDialog("no.retries.left", null, onClose)

  /**
   * The message is not nullable, so the bundle's "session.not.found.text" is never read.
   */
  fun showSessionNotFoundDialog(message: String, onClose: (() -> Unit)? = null) = showDialog("session.not.found", message, onClose)

  fun showCwmConnectionDeclinedDialog(message: String?, onClose: (() -> Unit)? = null) = showDialog("connection.declined", message, onClose)

  fun showFreeSessionEndedDialog(onClose: (() -> Unit)? = null) = showDialog("free.session.ended", null, onClose)

  fun showKickedByHostDialog(onClose: (() -> Unit)? = null) = showDialog("kicked.by.host", null, onClose)

  fun showSessionEndedByHostDialog(message: String?, onClose: (() -> Unit)? = null) = showDialog("session.ended.by.host", message, onClose)

  fun showCwmHostExitingDialog(message: String?, onClose: (() -> Unit)? = null) = showDialog("host.exiting", message, onClose)

  fun showCwmErrorDialog(message: String, onClose: (() -> Unit)? = null) = showDialog("error", message, onClose)

  // Shows the dialog whose title and text stand under the given prefix, the handed message being the text where one comes.
  private fun showDialog(keyPrefix: String, message: String?, onClose: (() -> Unit)?) {
    // A handed message replaces only the text, and the title still comes from the bundle. For
    // example, "session.ended.by.host" with "see you tomorrow" gives the bundle's title and that
    // sentence. A key missing from the bundle is shown as the key itself.
    Messages.showErrorDialog(message ?: CodeWithMeCommonBundle.message("$keyPrefix.text"), CodeWithMeCommonBundle.message("$keyPrefix.title"))
    // The callback runs only after showErrorDialog returns, so the caller's follow-up comes after
    // the dialog.
    onClose?.invoke()
  }
}
