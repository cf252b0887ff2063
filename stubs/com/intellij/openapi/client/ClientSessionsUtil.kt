// Stand-in for the host program's client sessions: the one local session.
package com.intellij.openapi.client

import com.intellij.openapi.application.Application

class ClientId(val value: String)

class ClientSession(val clientId: ClientId)

object ClientSessionsUtil {
  private val localSession = ClientSession(ClientId("local"))

  fun getCurrentSession(application: Application): ClientSession = localSession
}
