// Stand-in for the host program's dialogs: prints the dialog on one line and returns as if it was closed.
package com.intellij.openapi.ui

object Messages {
  fun showErrorDialog(message: String, title: String) {
    println("$title: $message")
  }
}
