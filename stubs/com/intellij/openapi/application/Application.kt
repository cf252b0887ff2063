// Stand-in for the host program's application: the event dispatch thread's dispatcher and an empty modality.
package com.intellij.openapi.application

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

class Application

val Dispatchers.EDT: CoroutineDispatcher
  get() = Dispatchers.Swing

object ModalityState {
  fun any(): ModalityState = this
}

fun ModalityState.asContextElement(): CoroutineContext = EmptyCoroutineContext
