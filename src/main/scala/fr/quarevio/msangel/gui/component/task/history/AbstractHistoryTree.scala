package fr.quarevio.msangel.gui.component.task.history

import java.io.File
import java.util.regex.Pattern

import com.typesafe.scalalogging.LazyLogging
import fr.quarevio.msangel.gui.GUI
import fr.quarevio.msangel.gui.dal.ITaskHistoryManager
import fr.quarevio.msangel.gui.dal.cache.{AbstractJobCache, AbstractTaskCache}
import fr.quarevio.msangel.gui.resource.{IconResource, IconResourceUtils}
import fr.quarevio.msangel.om.TaskStatus
import fr.quarevio.msangel.om.msi.MsiTask
import fr.quarevio.msangel.om.workflow.WorkflowTask
import fr.quarevio.pwx.util.mongodb.IMongoDbEntity
import fr.quarevio.util.StringUtils
import fr.quarevio.util.scalafx.{ScalaFxUtils, ShowAlert}
import fr.quarevio.util.scalafx.JavaFXExecutionContext.javaFxExecutionContext
import scalafx.Includes._
import scalafx.application.Platform
import scalafx.scene.Cursor
import scalafx.scene.control._
import scalafx.scene.input.{KeyCode, KeyEvent}
import scalafx.scene.layout.{HBox, Priority, StackPane, VBox}

import scala.collection.mutable
import scala.concurrent.Future

/**
 * TASK : Classe pour gérer l'affichage de l'HistoryTree
 * 	- afficher la liste des tasks dans l'inventaire
 *  - naviguer dans l'inventaire
 *  - mettre à jour la liste des tasks dans l'inventaire
 *
 * Pour pouvoir utiliser cette classe générique
 * - l'utilisateur doit fournir une information de paramètre de template
 * 	a. utiliser ses classes de données des task et des jobs
 * 	b. passer les caches qui permettent de récupérer ses données
 *
 * - l'utilisateur doit fournir des informations qui permette reformater erreur
 * 	a. fournir le fonction qui crée le détail table
 * 	b. fournir le détail area
 *
 */

abstract class AbstractHistoryTree[J <: IMongoDbEntity, JV, T <: IMongoDbEntity] extends LazyLogging {

  trait TreeItemData {
    def id: String
    def isTask: Boolean
    /**
     * Anything that is not a task, including the root's null data and input file items, counts as
     * a job.
     */
    def isJob: Boolean = !isTask
    def getStatus: TaskStatus.Value
  }

  case class TreeItemNullData() extends TreeItemData {
    def id: String = null
    def isTask: Boolean = false
    def getStatus = null
  }

  case class TreeItemTaskData(taskId: String, task: T) extends TreeItemData {
    def id: String = taskId
    def isTask: Boolean = true
    /**
     * T must be a WorkflowTask or an MsiTask; any other task type throws a MatchError here and in
     * getStatus.
     */
    def isComplete: Boolean = {
      task match {
        case workflowTask: WorkflowTask => workflowTask.isComplete
        case msiTask: MsiTask => msiTask.isComplete
      }
    }
    def getStatus: TaskStatus.Value = {
      task match {
        case msiTask: MsiTask => msiTask.status
        case workflowTask: WorkflowTask => workflowTask.status
      }
    }
  }

  case class TreeItemSearchData(jobId: String, inputPath: String) extends TreeItemData {
    def id: String = jobId
    def isTask: Boolean = false
    def getStatus = null
  }

  // tree root
  val treeRoot: TreeItem[String] = new TreeItem[String] {
    // With showRoot false, the root must be expanded for its children to be displayed.
    expanded = true
  }

  object TreeType extends Enumeration {
    val WORKFLOW = Value("WORKFLOW")
    val MSI = Value("MSI")
  }
  protected val treeType: TreeType.Value


  // define map to store TreeItemData for each treeItem
  protected val treeItemDataByTreeItem: mutable.HashMap[TreeItem[String], TreeItemData] = mutable.HashMap()
  // The root is mapped to null data so the cell factory's lookup of the root item finds an entry;
  // clear() restores this mapping for the same reason.
  treeItemDataByTreeItem += treeRoot -> new TreeItemNullData

  // map to store TreeItem for task only
  protected val taskTreeItemById: mutable.HashMap[String, TreeItem[String]] = new mutable.HashMap()

  // remember which 'task' was previously selected
  protected var previousTaskId = ""


  // history tree view
  val treeView = new TreeView[String] {
    vgrow = Priority.Always
    showRoot = false // hide root
    editable = false // names can't be modified
    selectionModel.value.selectionMode = SelectionMode.SINGLE
    root = treeRoot
    val emptyDisclosureNode = new StackPane

    // Cells are reused for other items, so every property is reset when the item goes away, or a
    // stale icon or menu would stay.
    cellFactory = { _ =>
      new TreeCell[String] {
        treeItem.onChange { (_, _, newItem) =>
          if (newItem == null) {
            graphic = null
            text = null
            contextMenu = null
            disclosureNode = null
          } else {
            graphic = newItem.graphic()
            text = newItem.value()
            // The empty pane replaces the expand/collapse arrow, so no arrow is drawn.
            disclosureNode = emptyDisclosureNode
            val treeItemData = treeItemDataByTreeItem(newItem)
            if (treeItemData.isTask) {
              contextMenu = getTaskItemContextMenu(treeItemData).orNull // orNull Because contextMenu has type ContextMenu with null
            } else {
              // A reused cell may still carry a task's context menu, so non-task items clear it.
              contextMenu = null
            }
          }
        }
      }
    }
  }

  lazy val treeSelectionModel = treeView.selectionModel()
  treeSelectionModel.selectedItem.onChange {
    onSelectionChange()
  }

  // the field to define text filter
  val searchField = new TextField() {
    vgrow = Priority.Always
    onKeyPressed = (ke: KeyEvent) => {
      if (ke.code == KeyCode.ENTER) {
        filterTree(this.text())
      }
    }
  }

  // the button 'filter'
  val applyFilterButtonLike = new Label {
    prefHeight <== searchField.height
    maxHeight <== searchField.height
    // Width bound to height keeps the icon label square.
    prefWidth <== this.height
    graphic = ScalaFxUtils.newImageView(IconResource.SEARCH)
    contentDisplay = ContentDisplay.Right
    onMouseClicked = handle {
      filterTree(searchField.text())
    }
  }

  // the button 'clear filter'
  val removeFilterButtonLike = new Label {
    prefHeight <== searchField.height
    maxHeight <== searchField.height
    prefWidth <== this.height
    graphic = ScalaFxUtils.newImageView(IconResource.REMOVE)
    contentDisplay = ContentDisplay.Right
    onMouseClicked = handle {
      // An empty filter shows all tasks; clearing the text also stops refreshHistoryTree() from
      // reapplying the old filter.
      filterTree("")
      searchField.text = ""
    }
  }

  /**
   * PUBLIC
   */

  def apply(): VBox =
    new VBox {
      children = Seq(
      treeView,
      new HBox {
        vgrow = Priority.Never
        hgrow = Priority.Always
        children = Seq(
          searchField,
          applyFilterButtonLike,
          removeFilterButtonLike
        )
        prefHeight <== searchField.height
        maxHeight <== searchField.height
        prefWidth <== width
      }
    )
      searchField.prefWidth <== width
    }

  /**
   * Refresh the Complete tree
   */
  def refreshHistoryTree(): Future[Unit] = {
    GUI.stage.scene().setCursor(Cursor.WAIT)

    val taskCache = this.getTasksCache

    // and then, refresh the interface
    val futureUpdate = if (taskCache.isEmpty) {
      updateTreeWhenTasksUpdated(taskCache.updateCache())
    } else {
      updateTreeWhenAllUpdated(getTaskManager().updateCaches())
    }

    val filterText = searchField.text()
    // The refresh rebuilds from the full caches, so a non-empty filter is applied again once the
    // update succeeds.
    if(!StringUtils.isEmpty(filterText)) {
      futureUpdate.onSuccess { case _ => filterTree(filterText) }
    }
    futureUpdate
  }

  /**
   * Once the futures are completed, update the interface
   * - to display all tasks and related jobs
   * - select the corresponding treeItem
   * - update the details area (job, error, files)
   */
  def updateTreeWhenAllUpdated(updateCacheAsync: Future[List[Seq[(String, _)]]]): Future[Unit] = {
    // On failure the cursor is reset here; flatMap passes the failure on to the returned Future.
    updateCacheAsync.onFailure{case e => _onUpdateFailure(e)}

    updateCacheAsync.flatMap{mapsList =>
      logger.trace("Successfully updated tree components !")
      // Index 0 holds the tasks and index 1 the jobs; these casts are unchecked because of type
      // erasure.
      val taskMap = mapsList(0).asInstanceOf[List[(String, T)]]
      val jobMap = mapsList(1).asInstanceOf[List[(String, J)]]
      this._updateTreeWith(taskMap, jobMap).andThen{ case _ =>
          // The wait cursor set by refreshHistoryTree() is only reset once the tree rebuild has
          // ended, failed or not; a failed rebuild fails the returned Future.
          GUI.stage.scene().setCursor(Cursor.DEFAULT)
      }
    }
  }

  /**
   * Once the futures are completed, update the interface
   * - to display all tasks
   * - select the corresponding treeItem
   * - update the details area (job, error, files)
   */
  def updateTreeWhenTasksUpdated(updateCacheAsync: Future[Seq[(String, _)]]): Future[Unit] = {
    updateCacheAsync.onFailure{case e => _onUpdateFailure(e)}

    updateCacheAsync.flatMap { cacheMap =>
      logger.trace("Successfully updated tree components !")
      val taskMap = cacheMap.asInstanceOf[List[(String, T)]]
      this._updateTreeWith(taskMap).andThen{ case _ =>
          GUI.stage.scene().setCursor(Cursor.DEFAULT)
      }
    }
  }

  private def _onUpdateFailure(t: Throwable): Unit = {
    logger.debug("UNABLE TO UPDATE TASKS")
    logger.debug(s"Failure in cache update : ", t)
    // The cursor change is posted to the FX thread.
    Platform.runLater {
      GUI.stage.scene().setCursor(Cursor.DEFAULT)
    }
  }

  /**
   * Refresh History Tree when user use filter
   * - searchField
   */
  def filterTree(nameContains: String): Unit = {
    // The selection is read before clear(), because clear() removes every child of the root and
    // the selection with it.
    val selectedBeforeRefresh = treeSelectionModel.getSelectedItem
    // clear() makes every item anew, so the selection is found again by its task's id.
    val selectedTaskId = Option(selectedBeforeRefresh).flatMap(treeItemDataByTreeItem.get(_))
      .map(data => if (data.isTask) data.id else treeItemDataByTreeItem(selectedBeforeRefresh.getParent).id)
    clear()
    // Pattern.quote makes the typed text literal, and (?i) makes it case-insensitive; matches()
    // needs the whole name, hence the surrounding ".*". E.g. "abc" becomes "(?i).*\Qabc\E.*",
    // which matches "My ABC task"; an empty filter matches every task.
    val taskWithID = getTasksCache.getCachedObjects
      .filter( task => getTaskName(task._2).matches("(?i).*" + Pattern.quote(String.valueOf(nameContains)) + ".*"))
    // Only jobs of tasks that passed the name filter are kept.
    val jobs = taskWithID.flatMap(task => getJobsCache.getAllJobsForTask(task._1))
    this._updateTreeWith(taskWithID, jobs).foreach { _ =>
      selectedTaskId.flatMap(taskTreeItemById.get).foreach(treeSelectionModel.select(_))
    }
  }

  /**
   * clear history tree
   */
  def clear(): Unit = {
    treeItemDataByTreeItem.clear()
    taskTreeItemById.clear()
    treeView.root().children.clear()
    // The remembered task selection is reset along with the tree.
    previousTaskId = ""

    treeItemDataByTreeItem += treeRoot -> new TreeItemNullData()
  }

  /**
   * get selected task, or the task of the selected file; null when nothing is selected
   */
  def getSelectedTask(): T = Option(treeSelectionModel.getSelectedItem).toSeq.flatMap(item => Seq[TreeItem[String]](item, item.getParent))
    .flatMap(treeItemDataByTreeItem.get(_)).collectFirst { case TreeItemTaskData(_, task) => task }.getOrElse(null.asInstanceOf[T])

  /**
   * get TaskTreeItem by Id
   */
  def getTaskTreeItemById(id: String): Option[TreeItem[String]] = taskTreeItemById.get(id)

  /**
   * get the task history manager
   */
  protected def getTaskManager(): ITaskHistoryManager[J, T]

  /**
   * get the cache that contains Task
   */
  protected def getTasksCache(): AbstractTaskCache[T]

  /**
   * get the cache that contains Job
   */
  protected def getJobsCache(): AbstractJobCache[J]

  /**
   * get the details table
   */
  protected def getDetailsTable(): AbstractDetailsTable[JV, T]

  /**
   * get the detail Area
   */
  protected def getTaskDetailsArea(): AbstractTaskDetailsArea[T]

  /**
   * from the task, get the inputs files and them Id
   */
  protected def getTaskFilesWithIds(task: T): Seq[(String, String)]

  /**
   * from the task, get the task number
   */
  protected def getTaskNumber(task: T): Int

  /**
   * from the task, get the task name
   */
  protected def getTaskName(task: T): String

  /**
   * from the task, get the status
   */
  protected def getTaskStatus(task: T): TaskStatus.Value

  /**
   * is instrument type = RTM ?
   */
  protected def isRtm(task: T): Boolean

  /**
   * make something when the selection on the UI change
   */
  protected def onSelectionChange(): Unit

  /**
   * sort the list of T per taskNumber
   */
  protected def sortTasksWithIdByTaskNumber( tasksWithId : Seq[(String, T)]) : Seq[(String, T)]

  protected def getTaskItemContextMenu(taskItemData: TreeItemData): Option[ContextMenu]

  /**
   * get the cached tasks and jobs
   */
  private def _getCachedObjects(): (List[(String, T)], List[(String, J)]) = {
    (getTasksCache().getCachedObjects, getJobsCache().getCachedObjects)
  }

  /**
   * define the popup to show when the task can't be open
   */
  protected def _showErrorAlert(initTaskClassName: String, initTaskNumber: Option[Int]) {
    ShowAlert.error(
      "Can't open task",
      "The corresponding Mascot task can't be opened" +
        " ( from " + initTaskClassName + " task with number = " + initTaskNumber.getOrElse("?") + ").\n\n" +
        "It is not in cache, either because missing in database or not fulfilling the requierements.\n" +
        "Contact your admin."
    )
  }

  /**
   * Since TreeItem is mutable, it's not possible to construct a tree with X levels from an immutable data structure
   * - add or Remove TreeItem child one-by-one
   */
  private def _getTaskChildren(inputFilesWithIds: Seq[(String, String)]): Seq[TreeItem[String]] = {
    if (inputFilesWithIds.isEmpty) {
      val emptyTreeItem = new TreeItem[String]("") // not possible to have a level 1 if no level 2 => add an empty level2
      // Mapped like the root, so the cells and the selection find its data.
      treeItemDataByTreeItem += emptyTreeItem -> TreeItemNullData()
      Seq(emptyTreeItem)
    } else {
      inputFilesWithIds.map { case (jobId, inputPath) =>
        // Only the file name is shown; the full input path stays in TreeItemSearchData.
        val fileName = new File(inputPath).getName
        val searchTreeItem = new TreeItem[String](fileName)

        treeItemDataByTreeItem +=  searchTreeItem -> TreeItemSearchData(jobId, inputPath)

        searchTreeItem
      }
    }
  }

  /**
   * add a TreeItem as child of the RootTreeItem
   */
  private def _addTreeTaskItem(treeItem: TreeItem[String], data: TreeItemData) {
    // Both maps and the root's children are changed together under one lock, so they stay in step.
    synchronized {
      require(data.isTask, "can only add task tree item")
      treeItemDataByTreeItem += treeItem -> data
      taskTreeItemById += data.id -> treeItem
      treeView.root().children += treeItem
    }
  }

  /**
   * remove a TreeItem from the RootTreeItem
   */
  private def _removeTreeTaskItem(treeItem: TreeItem[String]) {
    synchronized {
      // Removing an item that is not mapped only logs and leaves the tree unchanged.
      if (!treeItemDataByTreeItem.keySet.contains(treeItem)) {
        logger.debug("Nothing to delete from tree view")
      } else {
        val data = treeItemDataByTreeItem(treeItem)
        require(data.isTask, "can only remove task tree item")
        taskTreeItemById -= treeItemDataByTreeItem(treeItem).id
        treeItemDataByTreeItem -= treeItem

        treeView.root().children -= treeItem
      }
    }
  }

  /**
   * 1- Keep the selected item to be able to retrieve it after the tree update
   * 2- Sort the tasks by task number
   *
   * for each task :
   * 3- add or update the task item in the tree root
   *
   * 4. clear Selection
   * 5. reSelection after refresh
   *
   */
  private def _updateTreeWith(tasks: Seq[(String, T)], jobs: Seq[(String, J)], selectedItemBeforeRefresh: Option[TreeItem[String]] = None): Future[Unit] = {

    // Retrieve selection before refresh
    val selectedBeforeRefresh: TreeItem[String] = selectedItemBeforeRefresh.getOrElse(treeSelectionModel.getSelectedItem)
    val selectedBeforeRefreshAsJFX = TreeItem.sfxTreeItemToJfx(selectedBeforeRefresh)
    // Read now: rebuilding an unfinished task's children takes the old ones from their parent.
    val selectedParentBeforeRefresh = Option(selectedBeforeRefreshAsJFX).map(_.getParent).orNull
    logger.debug("selectedBeforeRefresh: " + selectedBeforeRefresh)

    logger.trace(s"Refresh: will display ${tasks.length} tasks, ${jobs.length} jobs")

    val tasksWithIdsSortedByNumber = sortTasksWithIdByTaskNumber(tasks)

    // This Future runs on the imported JavaFX execution context, so tree items and selection are
    // changed on the FX thread.
    val treeUpdatedF: Future[Unit] = Future {
        tasksWithIdsSortedByNumber.foreach { case (taskId, task) =>
          val inputFilesWithIds = getTaskFilesWithIds(task)

          val newTaskStatus = getTaskStatus(task)

          // A task seen for the first time gets a new node; a known task is updated in place.
          if (!taskTreeItemById.keySet.contains(taskId)) {
            // Create task node
            val taskTreeItem = new TreeItem[String](getTaskNumber(task) + ": " + getTaskName(task)) {
              graphic = IconResourceUtils.iconForStatus(newTaskStatus)
              children = _getTaskChildren(inputFilesWithIds)
            }

            // Map this task item to the corresponding entityTask

            _addTreeTaskItem(taskTreeItem, TreeItemTaskData(taskId, task) )
          } else {
            val taskTreeItem = taskTreeItemById(taskId)
            val taskItemData = treeItemDataByTreeItem(taskTreeItem)
            // Completed tasks keep their existing children and icon; only their stored task data
            // is replaced below.
            val taskWasComplete = taskItemData.asInstanceOf[TreeItemTaskData].isComplete

            // Input files and status can still change for an unfinished task, so its children and
            // icon are rebuilt.
            if (!taskWasComplete) {
              taskTreeItem.children = _getTaskChildren(inputFilesWithIds)
              taskTreeItem.graphic = IconResourceUtils.iconForStatus(newTaskStatus)
            }
            // Assumes every cached task has an id; get throws if getIdAsString() is empty.
            treeItemDataByTreeItem(taskTreeItem) = TreeItemTaskData(task.getIdAsString().get, task)
          }
        }

      // If the selected item is not anymore in the tree
      if (selectedBeforeRefresh == null) {
        logger.trace("Selected item no more in tree, clearing selection")
        // Scrolling to the child count moves the view to the end of the list.
        treeView.scrollTo(treeRoot.children.length)

        // clean details table
        getDetailsTable().clear()
        getTaskDetailsArea().clear()
      } else {
        logger.trace("Re-select item after refresh: " + selectedBeforeRefresh)
        val itemDataSelBeforeRefresh = treeItemDataByTreeItem(selectedBeforeRefresh)

        // Search items, and the root's null data, count as jobs, so selection falls back to the
        // parent task item.
        val selTaskBeforeRefresh = if (itemDataSelBeforeRefresh.isJob) {
          selectedParentBeforeRefresh // should be the task item
        } else {
          selectedBeforeRefreshAsJFX
        }

        // Retrieve the row of the task item: expanded items above it shift it from its index
        val taskItemIndex = treeView.delegate.getRow(selTaskBeforeRefresh)
        // The selection is cleared first so the task is selected again by its row in the rebuilt
        // tree.
        treeSelectionModel.clearSelection()
        treeSelectionModel.select(taskItemIndex)
        treeView.scrollTo(taskItemIndex)
      }

    }

    treeUpdatedF
  }

  private def _updateTreeWith(tasks: List[(String, T)]): Future[Unit] = {
    // The jobs argument is only used for the logged job count, so passing an empty Seq changes
    // nothing else.
    _updateTreeWith(tasks, Seq())
  }

}
