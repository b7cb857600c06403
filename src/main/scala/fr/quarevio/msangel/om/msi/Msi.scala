/*
 * Models the search tasks, their single searches and the saved search parameter sets, each as a
 * store document with a macro-derived JSON format. Dates go through the store's date format
 * imported from IMongoDbEntity, which the macro formats pick up for the creationDate fields.
 */
package fr.quarevio.msangel.om.msi

import fr.quarevio.msangel.om.{SearchEngine, TaskStatus}
import fr.quarevio.pwx.util.mongodb.IMongoDbEntity
import fr.quarevio.pwx.util.mongodb.IMongoDbEntity.dateFormat
import org.joda.time.DateTime
import play.api.libs.json.{Format, JsObject, Json}

/**
 * The search task that a workflow task's identification starts: one search per input file.
 */
case class MsiTask(
  _id: Option[JsObject] = None,
  number: Option[Int] = None,
  name: String,
  ownerMongoId: String,
  workflowTaskId: String,
  searchEngine: SearchEngine.Value,
  searchFormId: Option[String],
  inputFiles: Seq[String],
  status: TaskStatus.Value,
  creationDate: Option[DateTime] = None,
  searchIds: Seq[String] = Seq()
) extends IMongoDbEntity {
  /**
   * Delegates to TaskStatus.isComplete, so a task in MONITORING_ERROR counts as not complete.
   */
  def isComplete: Boolean = TaskStatus.isComplete(status)
}

object MsiTask {
  implicit val format: Format[MsiTask] = Json.format[MsiTask]
}

case class MsiSearch(
  _id: Option[JsObject] = None,
  msiTaskId: String,
  inputFile: String,
  status: TaskStatus.Value,
  creationDate: Option[DateTime] = None,
  errorMessage: Option[String] = None
) extends IMongoDbEntity {
  def isComplete: Boolean = TaskStatus.isComplete(status)
}

object MsiSearch {
  implicit val format: Format[MsiSearch] = Json.format[MsiSearch]
}

/**
 * A saved parameter set of a search engine: params holds the chosen value of each parameter.
 */
case class MsiSearchForm(
  _id: Option[JsObject] = None,
  name: Option[String],
  ownerMongoId: Option[String],
  searchEngine: SearchEngine.Value,
  creationDate: Option[DateTime] = None,
  params: JsObject
) extends IMongoDbEntity

object MsiSearchForm {
  /**
   * params stays an untyped JsObject, so any engine's parameters round-trip with no per-engine
   * schema.
   */
  implicit val format: Format[MsiSearchForm] = Json.format[MsiSearchForm]
}
