/*
 * Plugs MSI tasks and their searches into the shared history tree: the manager, caches, details
 * widgets, numbering and selection handling. The details area shows nine fields per task, taken
 * from the task and the user, search-form and search caches. The table lists one search per row.
 * The tab puts the tree, the area and the table together with the refresh buttons. Selecting a
 * task shows its details and all its searches; selecting a file shows the task and that file's
 * single search.
 */
package fr.quarevio.msangel.gui.component.task.history.msi

import fr.quarevio.msangel.gui.component.task.history.{AbstractDetailsTable, AbstractHistoryTree, AbstractTaskDetailsArea, AbstractTaskHistoryTab}
import fr.quarevio.msangel.gui.dal.{ITaskHistoryManager, MsiTaskHistoryManager}
import fr.quarevio.msangel.gui.dal.cache._
import fr.quarevio.msangel.gui.om.DetailedMsiSearchStatus
import fr.quarevio.msangel.om.msi.{MsiSearch, MsiTask}
import javafx.scene.control.TableColumn

import scala.concurrent.Future
import scalafx.Includes._
import scalafx.collections.ObservableBuffer
import scalafx.scene.control.ContextMenu
import scalafx.scene.layout.{Region, VBox}

object MsiHistoryTree extends AbstractHistoryTree[MsiSearch, MsiSearch, MsiTask] {

  protected val treeType = TreeType.MSI

  protected def getTaskManager(): ITaskHistoryManager[MsiSearch, MsiTask] = MsiTaskHistoryManager
  protected def getTasksCache() = MsiTaskCache
  protected def getJobsCache() = MsiSearchCache
  protected def getDetailsTable() = MsiSearchDetailsTable
  protected def getTaskDetailsArea() = MsiTaskDetailsArea
  /** The server makes one search per input file, in their order */
  protected def getTaskFilesWithIds(task: MsiTask) = task.searchIds.zip(task.inputFiles)
  /**
   * A task without a number counts as 0 and sorts first.
   */
  protected def getTaskNumber(task: MsiTask) = task.number.getOrElse(0)
  protected def getTaskName(task: MsiTask) = task.name
  protected def getTaskStatus(task: MsiTask) = task.status
  protected def isRtm(task: MsiTask) = false
  /**
   * sortBy is stable, so tasks with the same number keep their incoming order.
   */
  protected def sortTasksWithIdByTaskNumber(tasksWithId: Seq[(String, MsiTask)]) = tasksWithId.sortBy(t => getTaskNumber(t._2))
  protected def getTaskItemContextMenu(taskItemData: TreeItemData): Option[ContextMenu] = None

  /** A task shows its details and its searches, a file its own search */
  protected def onSelectionChange(): Unit = Option(treeSelectionModel.getSelectedItem).flatMap(treeItemDataByTreeItem.get(_)) match {
    case Some(TreeItemTaskData(taskId, task)) =>
      // Requests the task's searches in case they are missing. The table is then filled from
      // whatever the cache already holds.
      MsiSearchCache.updateAllJobsForTaskIfNeeded(taskId)
      MsiTaskDetailsArea.showTask(task)
      MsiSearchDetailsTable.updateTableViewWithTask(task)
    case Some(TreeItemSearchData(searchId, _)) =>
      val task = getSelectedTask()
      MsiTaskDetailsArea.showTask(task)
      // A file item shows only its own search, looked up by search id within the parent task.
      MsiSearchDetailsTable.updateTableViewWithLeaf(MsiSearchCache.getJobOrUpdateCache(searchId, task.getIdAsString().get))
    case _ =>
  }
}

object MsiTaskDetailsArea extends AbstractTaskDetailsArea[MsiTask] {
  protected val fieldNames = Seq("Number", "Name", "Owner", "Status", "Created on", "Search engine", "Parameter set", "Input files", "Errors")
  protected def fieldValues(task: MsiTask) = Seq(
    task.number.map(_.toString).getOrElse(""),
    task.name,
    MongoUserCache.getCachedObject(task.ownerMongoId).map(_.login).getOrElse(task.ownerMongoId),
    task.status.toString,
    task.creationDate.map(_.toString("dd/MM/yy, HH:mm:ss")).getOrElse(""),
    task.searchEngine.toString,
    MsiSearchFormCache.getMsiSearchFormAsString(task.searchFormId),
    task.inputFiles.mkString("\n"),
    task.getIdAsString().map(MsiSearchCache.getAllJobsForTask(_).flatMap(_._2.errorMessage).mkString("\n")).getOrElse("")
  )
}

object MsiSearchDetailsTable extends AbstractDetailsTable[MsiSearch, MsiTask] {

  lazy val customColumns: List[TableColumn[MsiSearch, _]] = List(
    newIndexColumn(),
    newColumn("Input file")(_.inputFile),
    newColumn("Status")(search => DetailedMsiSearchStatus(search.status, search.errorMessage)),
    newColumn("Created on")(_.creationDate.map(_.toString("dd/MM/yy, HH:mm:ss")).getOrElse("")),
    newColumn("Message")(_.errorMessage.getOrElse(""))
  )

  /** The task's searches, in the order of its input files */
  def updateTableViewWithTask(task: MsiTask): Unit =
    // Ids not yet in the cache are dropped, so the table can show fewer rows than the task has
    // files until the cache fills.
    detailsTableView.items = ObservableBuffer(task.searchIds.flatMap(MsiSearchCache.getCachedObject))
}

object MsiTaskHistoryTab extends AbstractTaskHistoryTab {

  def historyTreeWithSearchFilter: VBox = MsiHistoryTree()
  def detailsPanes: Seq[javafx.scene.layout.Region] = Seq(MsiTaskDetailsArea(), MsiSearchDetailsTable())

  def buttons: Seq[Region] = refreshButtons

  /**
   * Only the MSI tree is refreshed here.
   */
  def refreshTaskHistory(): Future[Unit] = MsiHistoryTree.refreshHistoryTree()
}
