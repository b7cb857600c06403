/*
 * Picks the icon path for a task status and loads it into a JavaFX image view.
 */
package fr.quarevio.msangel.gui.resource

import fr.quarevio.msangel.om.TaskStatus
import fr.quarevio.util.scalafx.ScalaFxUtils
import javafx.scene.image.ImageView

object IconResourceUtils {

   /**
    * @return JAVAFX ImageView !
    */
  def iconForStatus(status:TaskStatus.Value): ImageView = {
    val imagePath = status match {
      case TaskStatus.PENDING => IconResource.TASK_PENDING
      case TaskStatus.SUCCEEDED => IconResource.TASK_SUCCEEDED
      case TaskStatus.FAILED => IconResource.TASK_FAILED
      case TaskStatus.MONITORING_ERROR => IconResource.WARNING
      case TaskStatus.KILLED => IconResource.TASK_KILLED
      // Any status not matched above falls back to the plain running icon; TASK_RUNNING_RTM is
      // never chosen here.
      case _ => IconResource.TASK_RUNNING
    }
    ScalaFxUtils.newImageView(imagePath)
  }

}
