package com.intellij.cwm.plugin.common

import java.text.MessageFormat
import java.util.ResourceBundle

// Texts shared by the guest's dialogs; a key that has no text reads as itself.
object CodeWithMeCommonBundle {
  private val bundle = ResourceBundle.getBundle("messages.CodeWithMeCommonBundle")

  fun message(key: String, vararg params: Any): String =
    if (bundle.containsKey(key)) MessageFormat.format(bundle.getString(key), *params) else key
}
