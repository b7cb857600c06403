package fr.quarevio.msangel.om.workflow

import fr.quarevio.msangel.om.TaskStatus
import fr.quarevio.msangel.om.workflow.operation.IWorkflowOperation
import fr.quarevio.pwx.util.mongodb.IMongoDbEntity
import fr.quarevio.pwx.util.mongodb.IMongoDbEntity.dateFormat
import org.joda.time.DateTime
import play.api.libs.json.{Format, JsObject, Json}

/**
 * The operations that a task runs on each of its input files, in their order.
 */
case class Workflow(operations: Seq[IWorkflowOperation])

object Workflow {
  implicit val format: Format[Workflow] = Json.format[Workflow]
}

/**
 * A task as the server stores it: the server gives its id, number, creation date, status and one
 * job per input file.
 */
case class WorkflowTask(
  _id: Option[JsObject] = None,
  number: Option[Int] = None,
  name: String,
  ownerMongoId: String,
  projectId: Option[Long],
  inputFiles: Seq[String],
  workflow: Workflow,
  status: TaskStatus.Value = TaskStatus.PENDING,
  creationDate: Option[DateTime] = None,
  workflowJobIds: Seq[String] = Seq()
) extends IMongoDbEntity {
  def isComplete: Boolean = TaskStatus.isComplete(status)
}

object WorkflowTask {
  implicit val format: Format[WorkflowTask] = Json.format[WorkflowTask]
}

/**
 * The run of a task's workflow on one input file.
 */
case class WorkflowJob(
  _id: Option[JsObject] = None,
  workflowTaskId: String,
  inputFile: String,
  status: TaskStatus.Value,
  creationDate: Option[DateTime] = None,
  errorMessage: Option[String] = None
) extends IMongoDbEntity {
  def isComplete: Boolean = TaskStatus.isComplete(status)
}

object WorkflowJob {
  implicit val format: Format[WorkflowJob] = Json.format[WorkflowJob]
}

case class PeaklistSoftware(id: Option[Long], name: String, version: Option[String]) {
  /** Same software, whatever the ids */
  def matches(other: PeaklistSoftware): Boolean = name == other.name && version == other.version
  override def toString: String = name + version.map(" " + _).getOrElse("")
}

object PeaklistSoftware {
  implicit val format: Format[PeaklistSoftware] = Json.format[PeaklistSoftware]
}

object DefaultPeaklistSoftware {
  val PROLINE_1_0 = PeaklistSoftware(id = None, name = "Proline", version = Some("1.0"))
}
