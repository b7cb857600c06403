/*
 * Enumerates the GUI's icons, each value named by the classpath path of its PNG image, so a value
 * can stand in for that path wherever a string is expected through the implicit conversion below.
 */
package fr.quarevio.msangel.gui.resource

object IconResource extends Enumeration {
  
  val TASK_PENDING = Value("/images/hourglass.png")
  val TASK_RUNNING = Value("/images/running.png")
  val TASK_RUNNING_RTM = Value("/images/running_rtm.png")
  val TASK_KILLED = Value("/images/killed.png")
  val TASK_SUCCEEDED = Value("/images/succeeded.png")
  val TASK_FAILED = Value("/images/failed.png")

  val WORKFLOW_OPERATION_COPY = Value("/images/workflow_operation_copy.png")
  val WORKFLOW_OPERATION_DELETE = Value("/images/workflow_operation_delete.png")
  val WORKFLOW_OPERATION_UPDATE = Value("/images/workflow_operation_update.png")
  
  val EDIT = Value("/images/edit.png")
  val EYE = Value("/images/eye.png")
  val HELP = Value("/images/help.png")
  val INFO = Value("/images/information.png")
  val REMOVE = Value("/images/remove.png")
  val ADD = Value("/images/add.png")
  val SEARCH = Value("/images/search.png")
  val WARNING = Value("/images/warning.png")

  val MSANGEL = Value("/images/msa_icon.png")
  val MSANGEL_DOWN = Value("/images/msa_icon_down.png")
  
  /**
   * A Value's toString gives the name passed to Value(...), so TASK_FAILED converts to
   * "/images/failed.png".
   */
  implicit def value2String(value:Value):String = value.toString

}
