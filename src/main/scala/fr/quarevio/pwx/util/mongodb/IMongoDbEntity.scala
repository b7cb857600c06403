package fr.quarevio.pwx.util.mongodb

import org.joda.time.DateTime
import play.api.libs.json._

/**
 * A document of the store: its id comes as `"_id": {"$oid": "..."}`.
 */
trait IMongoDbEntity {
  def _id: Option[JsObject]
  def getIdAsString(): Option[String] = _id.flatMap(id => (id \ "$oid").asOpt[String])
}

object IMongoDbEntity {
  /** The store writes its dates as `{"$date": <epoch milliseconds>}` */
  implicit val dateFormat: Format[DateTime] = Format(
    (__ \ "$date").read[Long].map(new DateTime(_)),
    Writes[DateTime](d => Json.obj("$date" -> d.getMillis))
  )
}
