package fr.quarevio.msangel.gui.dal

import com.typesafe.scalalogging.LazyLogging
import fr.quarevio.msangel.gui.GUI
import fr.quarevio.msangel.gui.dal.cache.{MsiSearchCache, MsiTaskCache, WorkflowJobCache, WorkflowTaskCache}
import fr.quarevio.msangel.om.msi.{MsiSearch, MsiTask}
import fr.quarevio.msangel.om.workflow.{WorkflowJob, WorkflowTask}
import fr.quarevio.util.scala.dateTimeOrdering
import org.joda.time.DateTime
import play.api.libs.ws.ning.NingWSClient

import scala.concurrent.{Future, Promise}
import scala.concurrent.ExecutionContext.Implicits.global

object ITaskHistoryManager { private val WS: NingWSClient = GUI.app.WS }

/**
  * Common ancestor for the TAsk History Manager.
  * For each Service type (MSIdb and Workflows),
  * each type has 2 associated types : the Task type (MsiTask and WorkflowTask)
  * and the Child type = the processes that is launched by a Task
  * (these are MsiSearch and WorkflowJob).
  * @tparam Job The class for the Child type object
  * @tparam Task The class for the Task type
  */
trait ITaskHistoryManager[Job, Task] extends LazyLogging
{
  // ########################### MEMBERS TO IMPLEMENT ##############################

  /**
    * @return The list of all tasks of this history type, as (id, task)
    */
  protected def taskCache : List[(String,Task)]

  /**
    * @return The list of all sub-processes created by tasks of this history type, as (id, process)
    */
  protected def childCache : List[(String,Job)]

  /**
    * @return All non-completed tasks in the cache ; can get creationDate, isComplete
    */
  protected def getPendingTasks() : List[(String,Task)]

  /**
    * @param task
    * @return The first Job of the Task ; can get creationDate here
    */
  protected def getTaskFirstChild(task: Task): Option[Job]

  /**
    * @param jobsWithId
    * @return The last created of the sub-processes given in parameter
    *         CAUTION : REQUIRES THE PROCESSES TO BE SORTED BEFORE ; can get creationDate here
    */
  protected def getLastCreated(jobsWithId : Seq[(String,Job)]): Option[Job]

  /**
    * Sorts a list of Tasks by their creation date. Order of sorting not guaranteed
    * @param tasksWithId
    * @return
    */
  protected def sortTasksWithIdByDate(tasksWithId : Seq[(String,Task)]) : Seq[(String,Task)]

  /**
    * @param task
    * @return the date this task was done. Should call the right function depending on the Task type
    */
  protected def getTaskCreationDate(task : Task): Option[DateTime]

  /**
    * @param child
    * @return the date this child was created. Should call the right function depending on the Job type
    */
  protected def getChildCreationDate(child : Job): Option[DateTime]

  /**
    * Update the cached data by querying the Task service since the given date
    * @param dateOpt
    * @return the missing data, as (id, data)
    */
  protected def updateTaskCacheSince(dateOpt: Option[DateTime]): Future[Seq[(String,Task)]]

  /**
    * Update the cached data by querying the Child service since the given date
    * @param dateOpt
    * @return the missing data, as (id, data)
    */
  protected def updateChildCacheSince(dateOpt: Option[DateTime]): Future[Seq[(String,Job)]]

  // ##############################################################################
  // ##############################################################################
  // ###########################    GENERIC CODE    ################################
  // ##############################################################################
  // ##############################################################################

  /**
    * @return the date the oldest non-completed task was done, and the date the oldest non-completed child was done.
    *         (first task date, first child date)
    */
  private def _getFirstPendingTaskDates(): (Option[DateTime], Option[DateTime]) = {
    val pendingTasks = getPendingTasks()

    // With nothing pending, the update restarts from the last element of the sorted cache rather
    // than from an oldest pending task.
    if (pendingTasks.isEmpty) {
      //take last finished elements in cache instead
      val taskDateOpt =
        // Empty cache gives None, which makes updateTaskCacheSince do a full cache update instead
        // of a dated one.
        if (taskCache.isEmpty) None
        else getTaskCreationDate(sortTasksWithIdByDate(taskCache).last._2)
      val childDateOpt =
        if (childCache.isEmpty) None
        else getLastCreated(childCache.sortBy(child => getChildCreationDate(child._2))).map(getChildCreationDate).flatten

      (taskDateOpt, childDateOpt)

    } else {
      //get first pending task elements
      val (firstTaskId, firstTask) = sortTasksWithIdByDate(pendingTasks).head
      // None when the task has no child ids or its first child is not cached yet; children are
      // then not queried at all in this pass.
      val firstChildDateOpt = getTaskFirstChild(firstTask).map(getChildCreationDate).flatten

      (getTaskCreationDate(firstTask), firstChildDateOpt)
    }

  }

  /**
   * Fails as soon as either future fails, without waiting for the other one, which a plain
   * Future.sequence would do when the first future is still running. On success the list holds the
   * task results first, then the child results.
   */
  private def _getSingleFuture(f1: Future[Seq[(String, Task)]], f2: Future[Seq[(String, Job)]]): Future[List[Seq[Tuple2[String, _]]]] = {
    val futures = List(f1, f2)
    val p = Promise[List[Seq[Tuple2[String, _]]]]()
    // tryFailure is used because both futures may fail and the promise can only be completed once;
    // a second plain failure would throw.
    futures foreach { _ onFailure { case t => p tryFailure t } }
    Future.sequence(futures) foreach { p trySuccess _ }
    p.future
  }

    /**
    * Update caches and give the missing values.
    * @return
    */
  def updateCaches() = {

    logger.trace(s"Updating data cache...")

    // Both dates are read from the caches as they stand before either update starts, so neither
    // update sees the other's new entries.
    val (firstTaskDateOpt, firstChildDateOpt) = _getFirstPendingTaskDates()

    val f1 = this.updateTaskCacheSince(firstTaskDateOpt)
    val f2 = this.updateChildCacheSince(firstChildDateOpt)

    // Completes with List(missing tasks, missing children); callers must index the list in that
    // order.
    _getSingleFuture(f1, f2)
  }

}

object MsiTaskHistoryManager extends ITaskHistoryManager[MsiSearch,MsiTask] {

  override protected def taskCache: List[(String, MsiTask)] = MsiTaskCache.getCachedObjects

  override protected def childCache: List[(String, MsiSearch)] = MsiSearchCache.getCachedObjects

  override protected def getTaskCreationDate(task: MsiTask): Option[DateTime] = task.creationDate
  override protected def getChildCreationDate(child: MsiSearch): Option[DateTime] = child.creationDate

  override protected def sortTasksWithIdByDate(tasksWithId : Seq[(String,MsiTask)]) = MsiTaskCache.sortTasksByDate(tasksWithId)

  override protected def getPendingTasks(): List[(String, MsiTask)] = taskCache.filterNot(_._2.isComplete)
  override protected def getTaskFirstChild(task : MsiTask): Option[MsiSearch] = {
    // Guards head, which would throw on an empty id list.
    if (task.searchIds.isEmpty) None
    else MsiSearchCache.getCachedObject(task.searchIds.head)
  }
  override protected def getLastCreated(jobsWithId: Seq[(String, MsiSearch)]): Option[MsiSearch] = {
    // Option also turns a null element into None.
    if (jobsWithId.isEmpty) None
    else Option(jobsWithId.last._2)
  }

  // ------- CACHE UPDATE WRAPPERS --------- //

  override protected def updateTaskCacheSince(dateOpt: Option[DateTime]) = {
    // No known date means nothing to start from, so the whole task cache is reloaded.
    if (dateOpt.isEmpty) MsiTaskCache.updateCache()
    else MsiTaskCache.updateTasksSince(dateOpt.get)
  }
  override protected def updateChildCacheSince(dateOpt: Option[DateTime]) = {
    // Without a date no child query is made; this completes at once with an empty result.
    if (dateOpt.isEmpty) Future(Seq())
    else MsiSearchCache.updateJobsSince(dateOpt.get)
  }
}

object WorkflowTaskHistoryManager extends ITaskHistoryManager[WorkflowJob,WorkflowTask] {

  override protected def taskCache: List[(String, WorkflowTask)] = WorkflowTaskCache.getCachedObjects

  override protected def childCache: List[(String, WorkflowJob)] = WorkflowJobCache.getCachedObjects

  override protected def getTaskCreationDate(task: WorkflowTask): Option[DateTime] = task.creationDate
  override protected def getChildCreationDate(child: WorkflowJob): Option[DateTime] = child.creationDate

  override protected def sortTasksWithIdByDate(tasksWithId : Seq[(String,WorkflowTask)]) = WorkflowTaskCache.sortTasksByDate(tasksWithId)

  override protected def getPendingTasks(): List[(String, WorkflowTask)] = taskCache.filterNot(_._2.isComplete)
  override protected def getTaskFirstChild(task: WorkflowTask): Option[WorkflowJob] = {
    if (task.workflowJobIds.isEmpty) None
    else WorkflowJobCache.getCachedObject(task.workflowJobIds.head)
  }
  override protected def getLastCreated(jobsWithId: Seq[(String, WorkflowJob)]): Option[WorkflowJob] = {
    if (jobsWithId.isEmpty) None
    else Option(jobsWithId.last._2)
  }

  // ------- CACHE UPDATE WRAPPERS --------- //

  override protected def updateTaskCacheSince(dateOpt: Option[DateTime]) = {
    // No known date means nothing to start from, so the whole task cache is reloaded.
    if (dateOpt.isEmpty) WorkflowTaskCache.updateCache()
    else WorkflowTaskCache.updateTasksSince(dateOpt.get)
  }
  override protected def updateChildCacheSince(dateOpt: Option[DateTime]) = {
    // Without a date no child query is made; this completes at once with an empty result.
    if (dateOpt.isEmpty) Future(Seq())
    else WorkflowJobCache.updateJobsSince(dateOpt.get)
  }
}
