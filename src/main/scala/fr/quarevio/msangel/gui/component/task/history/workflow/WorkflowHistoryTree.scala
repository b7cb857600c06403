/*
 * Plugs workflow tasks and their per-file jobs into the shared history tree, in the same way as
 * the MSI history, with a details area, a job table and selection handling. Each task item also
 * gets a context menu that finds the MSI task created for it, switches to the MSI history tab and
 * selects that task there. If no such task is found in the cache or the tree, an error alert gives
 * the workflow task's number instead.
 */
package fr.quarevio.msangel.gui.component.task.history.workflow

import fr.quarevio.msangel.gui.GUI
import fr.quarevio.msangel.gui.component.task.history.msi.MsiHistoryTree
import fr.quarevio.msangel.gui.component.task.history.{AbstractDetailsTable, AbstractHistoryTree, AbstractTaskDetailsArea}
import fr.quarevio.msangel.gui.component.task.workflow.WorkflowPanel
import fr.quarevio.msangel.gui.dal.{ITaskHistoryManager, WorkflowTaskHistoryManager}
import fr.quarevio.msangel.gui.dal.cache._
import fr.quarevio.msangel.gui.om.DetailedWorkflowJobStatus
import fr.quarevio.msangel.om.workflow.{WorkflowJob, WorkflowTask}
import javafx.scene.control.TableColumn

import scalafx.Includes._
import scalafx.collections.ObservableBuffer
import scalafx.scene.control.{ContextMenu, MenuItem}

object WorkflowHistoryTree extends AbstractHistoryTree[WorkflowJob, WorkflowJob, WorkflowTask] {

  protected val treeType = TreeType.WORKFLOW

  protected def getTaskManager(): ITaskHistoryManager[WorkflowJob, WorkflowTask] = WorkflowTaskHistoryManager
  protected def getTasksCache() = WorkflowTaskCache
  protected def getJobsCache() = WorkflowJobCache
  protected def getDetailsTable() = WorkflowJobDetailsTable
  protected def getTaskDetailsArea() = WorkflowTaskDetailsArea
  /** The server makes one job per input file, in their order */
  protected def getTaskFilesWithIds(task: WorkflowTask) = task.workflowJobIds.zip(task.inputFiles)
  /**
   * A missing number counts as 0, so such tasks sort first.
   */
  protected def getTaskNumber(task: WorkflowTask) = task.number.getOrElse(0)
  protected def getTaskName(task: WorkflowTask) = task.name
  protected def getTaskStatus(task: WorkflowTask) = task.status
  protected def isRtm(task: WorkflowTask) = false
  protected def sortTasksWithIdByTaskNumber(tasksWithId: Seq[(String, WorkflowTask)]) = tasksWithId.sortBy(t => getTaskNumber(t._2))

  /** A task shows its details and its jobs, a file its own job */
  protected def onSelectionChange(): Unit = Option(treeSelectionModel.getSelectedItem).flatMap(treeItemDataByTreeItem.get(_)) match {
    case Some(TreeItemTaskData(taskId, task)) =>
      // Requests the task's jobs in case they are missing. The table below shows the ones already
      // cached.
      WorkflowJobCache.updateAllJobsForTaskIfNeeded(taskId)
      WorkflowTaskDetailsArea.showTask(task)
      WorkflowJobDetailsTable.updateTableViewWithTask(task)
    case Some(TreeItemSearchData(jobId, _)) =>
      val task = getSelectedTask()
      WorkflowTaskDetailsArea.showTask(task)
      // A file item shows only its job, looked up by job id under its parent task.
      WorkflowJobDetailsTable.updateTableViewWithLeaf(WorkflowJobCache.getJobOrUpdateCache(jobId, task.getIdAsString().get))
    case _ =>
  }

  /** Opens the task's Mascot task in the MSI history */
  protected def getTaskItemContextMenu(taskItemData: TreeItemData): Option[ContextMenu] = Some(new ContextMenu(
    new MenuItem("Open Mascot task") {
      onAction = handle {
        // Looks for the MSI task whose workflowTaskId matches this workflow task, then for its
        // item in the MSI tree. Either lookup can fail.
        val msiTaskItemOpt = MsiTaskCache.getCachedObjects().find(_._2.workflowTaskId == taskItemData.id)
          .flatMap { case (msiTaskId, _) => MsiHistoryTree.getTaskTreeItemById(msiTaskId) }
        if (msiTaskItemOpt.isEmpty) {
          // The alert names the workflow task by its number, when the cache holds one.
          _showErrorAlert("workflow", WorkflowTaskCache.getCachedObject(taskItemData.id).flatMap(_.number))
        } else {
          // Index 1 is the MSI history in the order of GUI's tabs; the tab is switched before the
          // tree selection is made.
          GUI.rootTabPane.selectionModel().select(1)
          MsiHistoryTree.treeSelectionModel.select(msiTaskItemOpt.get)
        }
      }
    }
  ))
}

object WorkflowTaskDetailsArea extends AbstractTaskDetailsArea[WorkflowTask] {
  protected val fieldNames = Seq("Number", "Name", "Owner", "Project", "Status", "Created on", "Operations", "Input files", "Errors")
  protected def fieldValues(task: WorkflowTask) = Seq(
    task.number.map(_.toString).getOrElse(""),
    task.name,
    MongoUserCache.getCachedObject(task.ownerMongoId).map(_.login).getOrElse(task.ownerMongoId),
    task.projectId.map(id => ProlineProjectCache.getCachedObject(id).map(_.name).getOrElse(id.toString)).getOrElse("None"),
    task.status.toString,
    task.creationDate.map(_.toString("dd/MM/yy, HH:mm:ss")).getOrElse(""),
    task.workflow.operations.map(WorkflowPanel.describe).mkString("\n"),
    task.inputFiles.mkString("\n"),
    task.getIdAsString().map(WorkflowJobCache.getAllJobsForTask(_).flatMap(_._2.errorMessage).mkString("\n")).getOrElse("")
  )
}

object WorkflowJobDetailsTable extends AbstractDetailsTable[WorkflowJob, WorkflowTask] {

  lazy val customColumns: List[TableColumn[WorkflowJob, _]] = List(
    newIndexColumn(),
    newColumn("Input file")(_.inputFile),
    newColumn("Status")(job => DetailedWorkflowJobStatus(job.status, job.errorMessage)),
    newColumn("Created on")(_.creationDate.map(_.toString("dd/MM/yy, HH:mm:ss")).getOrElse("")),
    newColumn("Message")(_.errorMessage.getOrElse(""))
  )

  /** The task's jobs, in the order of its input files */
  def updateTableViewWithTask(task: WorkflowTask): Unit =
    // Jobs not yet cached are dropped, so rows can be missing until the cache fills.
    detailsTableView.items = ObservableBuffer(task.workflowJobIds.flatMap(WorkflowJobCache.getCachedObject))
}
