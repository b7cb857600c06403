/*
 * Sends a workflow task to the server to run and tells the user how it went. The wait cursor is
 * set before the post and put back on the FX thread once the future completes, whatever the
 * result. A 200 answer shows the server's body as information and refreshes the task history
 * trees. Any other status shows the body as an error, and a failed request shows the exception's
 * message.
 */
package fr.quarevio.msangel.gui.dal

import fr.quarevio.msangel.gui.GUI
import fr.quarevio.msangel.gui.component.task.history.workflow.WorkflowTaskHistoryTab
import fr.quarevio.msangel.gui.dal.cache.MSAngelConfigCache
import fr.quarevio.msangel.om.MSAngelRoutes
import fr.quarevio.msangel.om.workflow.WorkflowTask
import fr.quarevio.util.scalafx.ShowAlert
import play.api.libs.json.Json

import scala.concurrent.ExecutionContext.Implicits.global
import scala.util.{Failure, Success}
import scalafx.application.Platform
import scalafx.scene.Cursor
import scalafx.scene.control.Alert.AlertType

object TaskSubmitter {

  /** Posts the task to the server's run route, then shows what the server answered */
  def submitTask(task: WorkflowTask): Unit = {
    GUI.stage.scene().setCursor(Cursor.WAIT)
    val futureResp = GUI.app.WS.url(MSAngelConfigCache.prolineUrl + MSAngelRoutes.Task.run).post(Json.toJson(task))
    futureResp.onComplete { result =>
      Platform.runLater(GUI.stage.scene().setCursor(Cursor.DEFAULT))
      result match {
        case Success(resp) =>
          ShowAlert("Task submission", resp.body, if (resp.status == 200) AlertType.Information else AlertType.Error)
          // The history is refreshed only after a 200 answer, and on the FX thread.
          if (resp.status == 200) Platform.runLater(WorkflowTaskHistoryTab.refreshHistoryTrees())
        case Failure(e) =>
          ShowAlert.error("Task submission", s"The task could not be submitted:\n${e.getMessage}")
      }
    }
  }
}
