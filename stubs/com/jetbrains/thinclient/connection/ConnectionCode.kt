// Stand-in for the host program's connection codes: the ones the guest handles, numbered by their order.
package com.jetbrains.thinclient.connection

enum class ConnectionCode {
  NOT_READY_RETRY,
  NOT_READY,
  CONNECTION_DECLINED,
  DECLINED_AGENT_KILLED,
  GUEST_LIMIT_REACHED,
  INVALID_VERSION,
  NO_RETRIES_LEFT,
  SESSION_NOT_FOUND,
  CONNECTION_DECLINED_CLIENT,
  FREE_SESSION_ENDED,
  KICKED_BY_HOST,
  SESSION_ENDED_BY_HOST,
  HOST_EXITING,
  OTHER_CONTROLLER_LAUNCHED,
  ERROR;

  val number: Int get() = ordinal
}
