package fr.quarevio.msangel.gui.dal

import fr.quarevio.msangel.gui.GUI
import fr.quarevio.msangel.gui.dal.cache.MSAngelConfigCache
import play.api.libs.json.{JsArray, JsObject, JsValue, Json}

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}

/**
 * Reads objects from the server: a JSON array answer maps each object element (other elements
 * give None), a single object maps to one.
 */
object DataStoreRetriever {

  def retrieve[T](url: String, mapping: JsObject => T, requestBody: Option[JsValue] = None): Future[Seq[Option[T]]] = {
    val request = GUI.app.WS.url(url)
    val futureResponse = requestBody.map(request.post(_)).getOrElse(request.get())
    futureResponse.map { resp =>
      // A mapping error fails the future
      Json.parse(resp.body) match {
        case JsArray(values) => values.toList.map(_.asOpt[JsObject].map(mapping))
        case jsObj: JsObject => List(Some(mapping(jsObj)))
        case other => throw new Exception(s"Unexpected answer from $url: $other")
      }
    }
  }

  def retrieveNow[T](url: String, mapping: JsObject => T, requestBody: Option[JsValue] = None,
                     awaitDuration: Duration = MSAngelConfigCache.readTimeout.milliseconds): Seq[Option[T]] = {
    Await.result(retrieve(url, mapping, requestBody), awaitDuration)
  }
}
