package fr.quarevio.util.scalafx

import scala.concurrent.ExecutionContext
import scalafx.application.Platform

/** Runs futures' bodies and callbacks on the FX thread */
object JavaFXExecutionContext {
  implicit val javaFxExecutionContext: ExecutionContext = ExecutionContext.fromExecutor(
    new java.util.concurrent.Executor { def execute(command: Runnable): Unit = Platform.runLater(command) }
  )
}
