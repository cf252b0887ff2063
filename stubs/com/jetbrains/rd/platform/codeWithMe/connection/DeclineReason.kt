// Stand-in for the host program's reasons to decline a guest.
package com.jetbrains.rd.platform.codeWithMe.connection

enum class DeclineReason {
  GuestLimitReached,
  OtherControllerLaunched,
  UserDeclined
}
