package fr.quarevio.util.play

import play.api.libs.ws.WSResponse

import scala.concurrent.{ExecutionContext, Future}
import scalafx.application.Platform

object PlayUtils {
  /** The callback runs on the FX thread once the response has come */
  def runOnFutureSuccess(futureResponse: Future[WSResponse])(callback: WSResponse => Unit)(implicit ec: ExecutionContext): Unit = {
    futureResponse.onSuccess { case resp => Platform.runLater(callback(resp)) }
  }
}
