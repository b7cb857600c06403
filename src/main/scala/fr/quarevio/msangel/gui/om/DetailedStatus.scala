package fr.quarevio.msangel.gui.om

import fr.quarevio.msangel.om.TaskStatus

/** A job's status in the details table, with the message that explains it */
case class DetailedWorkflowJobStatus(status: TaskStatus.Value, message: Option[String] = None) {
  override def toString: String = status.toString
}

/** A search's status in the details table, with the message that explains it */
case class DetailedMsiSearchStatus(status: TaskStatus.Value, message: Option[String] = None) {
  override def toString: String = status.toString
}
