/*
 * Builds the workflow task history tab from a history tree, two detail panes and a row of refresh,
 * Clone, Stop and Delete buttons, each acting on the task currently selected in the tree. Clone
 * switches the main tab pane and loads that task into the schedule form. Stop and Delete share one
 * path: check the task's status, optionally ask for confirmation, then POST the task id to a
 * server route and show the server's reply in an alert.
 */
package fr.quarevio.msangel.gui.component.task.history.workflow

import fr.quarevio.msangel.gui.GUI
import fr.quarevio.msangel.gui.component.task.history.AbstractTaskHistoryTab
import fr.quarevio.msangel.gui.dal.cache.MSAngelConfigCache
import fr.quarevio.msangel.om.TaskStatus
import fr.quarevio.msangel.om.workflow.WorkflowTask
import fr.quarevio.msangel.om.MSAngelRoutes
import fr.quarevio.util.scalafx.ScalaFxUtils
import fr.quarevio.util.scalafx.ShowAlert
import fr.quarevio.util.scalafx.GetConfirmationDialog
import play.api.libs.json.Json
import scalafx.Includes._
import scalafx.scene.control.{ButtonType, _}
import scalafx.scene.layout._
import fr.quarevio.msangel.gui.component.task.creation.DataScheduleSubTab
import fr.quarevio.util.play.PlayUtils

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future

object WorkflowTaskHistoryTab extends AbstractTaskHistoryTab {

  /**
   * HTTP client shared with the rest of the application, used for the stop and delete POSTs.
   */
  val WS = GUI.app.WS

  def historyTreeWithSearchFilter: VBox = WorkflowHistoryTree()
  def detailsPanes: Seq[javafx.scene.layout.Region] = Seq(
    WorkflowTaskDetailsArea(),
    WorkflowJobDetailsTable()
  )

  def buttons: Seq[Region] = refreshButtons ++ Seq(
    ScalaFxUtils.newHSpacer(),
    new Button("Clone") {
      minWidth = BUTTON_WIDTH
      onMouseClicked = handle { _cloneTask() }
    },
    new Button("Stop") {
      minWidth = BUTTON_WIDTH
      onMouseClicked = handle { _stopTask() }
    },
    new Button("Delete") {
      minWidth = BUTTON_WIDTH
      onMouseClicked = handle { _deleteTask() }
    }
  )

  def refreshTaskHistory(): Future[Unit] = {
    WorkflowHistoryTree.refreshHistoryTree()
  }

  private def _cloneTask(): Unit = {
    val selectedTask = _getSelectedTask()

    // Index 2 selects the third root tab; the task is loaded into the schedule form after the
    // switch.
    GUI.rootTabPane.selectionModel().select(2)
    DataScheduleSubTab.loadTask(selectedTask)
  }

  private def _stopTask(): Unit = {
    val future = _stopOrDeleteTask(
      _.status == TaskStatus.RUNNING,
      "The selected task can't be interrupted since it's not running.",
      MSAngelRoutes.Task.stop,
      "Task interruption"
    )
    // Refresh follows any successful future, including the pre-completed null one returned when
    // the task isn't running, so a rejected stop still refreshes the trees.
    future.onSuccess { case _ => this.refreshHistoryTrees() }
  }

  private def _deleteTask(): Future[Any] = {
    val getConfirmation = () => GetConfirmationDialog(
      title = "Are you sure?",
      message = "You're about to delete this task and all information about it " +
        "(including MSI information).\n\nWARNING: This action CAN'T BE UNDONE.\n" +
        "Do you want to delete this task anyway?",
      initialValue = ButtonType.No
    )
    // Unlike stop, delete clears caches before refreshing; this callback runs inside the response
    // handler before the alert, whatever the HTTP status.
    val successCb = () => this.clearCachesThenRefreshHistoryTrees()

    _stopOrDeleteTask(
      _.isComplete,
      "The selected task can't be deleted since it's not complete (i.e. hasn't succeeded, failed, or been killed).",
      MSAngelRoutes.Task.delete,
      "Task deletion",
      getConfirmation = Some(getConfirmation),
      successCb = Some(successCb)
    )
  }

  private def _getSelectedTask(): WorkflowTask = {
    WorkflowHistoryTree.getSelectedTask()
  }

  /**
    * Check the condition on the selected task, ask for confirmation if needed, then send the request to the server
    */
  private def _stopOrDeleteTask(
    condition: WorkflowTask ⇒Boolean,
    violatedConditionMsg: String,
    msangelRoute: String,
    popupTitle: String,
    getConfirmation: Option[() ⇒ Boolean] = None,
    successCb: Option[() ⇒ Unit] = None
  ): Future[Any] = {
    val selectedTask = _getSelectedTask()

    // A failed check reports the current status and returns an already completed null future, so
    // no request is sent but callers can chain on it the same way.
    if (!condition(selectedTask)) {
      ShowAlert.error("Error", violatedConditionMsg + s" (status: ${selectedTask.status})")
      Future.successful(null)
    } else if (getConfirmation.isEmpty || getConfirmation.get()) {
      _tellServerToStopOrDelete(selectedTask, msangelRoute, popupTitle,successCb)
    } else {
      Future.successful(null)
    }
  }

  private def _tellServerToStopOrDelete(
    selectedTask: WorkflowTask, 
    msangelRoute: String,
    popupTitle: String,
    successCb: Option[() ⇒ Unit] = None
  ): Future[Any] = {

    // Sends {"workflow_task_id": <id>}; the .get throws if the task has no id string.
    val futureResponse = WS.url(MSAngelConfigCache.prolineUrl + msangelRoute).post(
      Json.obj("workflow_task_id" -> selectedTask.getIdAsString.get)
    )

    PlayUtils.runOnFutureSuccess(futureResponse) { resp =>
      if (successCb.isDefined) successCb.get()
      // Status 200 gives an Information alert and any other status an Error alert, both showing
      // the raw response body.
      ShowAlert(
        popupTitle,
        resp.body,
        if (resp.status == 200) {
          Alert.AlertType.Information
        } else {
          Alert.AlertType.Error

        }
      )
    }
    futureResponse
  }
}
