/*
 * Keeps in-memory copies of documents fetched over HTTP from the data store service, keyed by each
 * document's MongoDB object id. The base cache guards a mutable map with the object's lock, so
 * pool threads that merge fetched results and UI code that reads snapshots do not interleave. Each
 * fetch goes through DataStoreRetriever, either blocking or as a Future, maps every returned JSON
 * document to a key/value pair, drops empty results and merges the rest without removing old
 * entries. Collection caches build their URL from a collection name, and task and job caches add
 * date-based incremental fetches and per-task job refreshes. The user cache maps its documents
 * itself and can hand results to the JavaFX thread.
 */
package fr.quarevio.msangel.gui.dal.cache

import org.joda.time.DateTime
import play.api.libs.json.Json
import play.api.libs.json.Json._
import play.api.libs.json.JsObject
import fr.quarevio.msangel.om._
import fr.quarevio.msangel.om.msi.MsiSearch
import fr.quarevio.msangel.om.msi.MsiSearchForm
import fr.quarevio.msangel.om.msi.MsiTask
import fr.quarevio.msangel.om.workflow.Workflow
import fr.quarevio.msangel.om.workflow.WorkflowJob
import fr.quarevio.msangel.om.workflow.WorkflowTask
import scala.concurrent.ExecutionContext.Implicits.global
import scala.reflect.ClassTag
import scala.concurrent.Future
import scala.concurrent.duration._
import scalafx.application.Platform
import fr.quarevio.util.scala.dateTimeOrdering
import play.api.libs.json.JsValue
import fr.quarevio.msangel.gui.dal._
import fr.quarevio.msangel.gui.om.ProlineUser

/**
 * Subclasses supply the service URL and the mapping from one JSON document to a key/value pair;
 * everything else is shared.
 */
abstract class AbstractObjectCache[K,V] {
  
  /** Internal things to implement **/
  
  protected def baseRequestUrl: String 
  protected val mappingFunction: JsObject => (K, V)
  
  /** Private cache which is updatable **/
  private var _cache = collection.mutable.HashMap[K,V]()
  
  /** Read-only access to the cache **/
  def getCachedObject(id: K): Option[V] = synchronized { _cache.get(id) }
  /**
   * Returns a list snapshot so callers can iterate outside the lock; its order is the hash map's,
   * not insertion order.
   */
  def getCachedObjects(): List[(K, V)] = synchronized { _cache.toList }
  def isEmpty() = synchronized { _cache.isEmpty }
  /**
   * Swaps in a fresh map under the lock instead of clearing in place, so snapshots taken earlier
   * are unaffected.
   */
  def clear() { synchronized { _cache = collection.mutable.HashMap[K,V]() } }
  
  /** Update of the cache **/
  
  private def _cacheObjects(objects: Seq[(K, V)]) = {
    // Entries with a key already cached are overwritten, and entries are never removed except by
    // clear(), so documents gone from the store stay cached.
    // Updates come from pool threads while the FX thread reads, hence the lock.
    synchronized { _cache ++= objects }
  }
  
  /**
   * Blocks for up to awaitDuration, which defaults to the configured read timeout in milliseconds.
   */
  protected def updateCacheNow(wsRoute: String = "", requestBody: Option[JsValue] = None,
                    awaitDuration: Duration = MSAngelConfigCache.readTimeout.milliseconds): Seq[(K, V)] ={
    val objOptSeq = DataStoreRetriever.retrieveNow(baseRequestUrl+wsRoute, mappingFunction, requestBody, awaitDuration)
    // An empty result leaves the cache untouched and returns an empty sequence.
    if (objOptSeq.isEmpty) {
      Seq()
    } else {
      // Undefined entries are dropped, so results Some(a), None, Some(b) cache and return only a
      // and b.
      val objSeq = for (objOpt <- objOptSeq; if objOpt.isDefined) yield objOpt.get
      _cacheObjects(objSeq)
      objSeq
    }
  }
  /**
   * The merge runs inside map on the global execution context, so it happens on a pool thread; if
   * the retrieval future fails, the failure propagates and nothing is cached.
   */
  protected def updateCache(wsRoute: String = "", requestBody: Option[JsValue] = None) : Future[Seq[(K, V)]] = {
    val futureObjSeqOpt = DataStoreRetriever.retrieve(baseRequestUrl+wsRoute, mappingFunction, requestBody)
    futureObjSeqOpt.map( objOptSeq => {
      if (objOptSeq.isEmpty) {
        Seq()
      } else {
        val objSeq = for (objOpt <- objOptSeq; if objOpt.isDefined) yield objOpt.get
        _cacheObjects(objSeq)
        objSeq
      }
    })
  }
  
}

/**
 * The ClassTag is used only to name the target class in the conversion error message.
 */
abstract class AbstractMongoCache[T : ClassTag] extends AbstractObjectCache[String,T] {
  
  protected val collection: MongoDbCollection.Value
  protected def json2objectOpt(jsObj: JsObject): Option[T]
  
  /**
   * A def, so the configured URL is read on every request; the route is appended after the
   * collection name.
   */
  protected def baseRequestUrl = MSAngelConfigCache.pwxMSAngelUrl + s"/data_store/mongo/$collection"
  
  /**
   * Either require throws IllegalArgumentException, when the document lacks _id.$oid or does not
   * convert to T; the second message includes the JSON.
   */
  protected val mappingFunction = { jsObj: JsObject =>
    val objectOidOpt = (jsObj \ "_id" \ "$oid").asOpt[String]
    require(objectOidOpt.isDefined, "can't extract MongoDB id from JsObject")
    
    val objectOpt = json2objectOpt(jsObj)
    val className = implicitly[ClassTag[T]].runtimeClass.getName
    require(objectOpt.isDefined, s"can't convert JsObject into its corresponding case class [$className]:\n" + jsObj)
    (objectOidOpt.get, objectOpt.get)
  }
  
  /**
   * These no-argument overloads refresh the whole collection through the parent's parameterised
   * versions.
   */
  def updateCache(): Future[Seq[(String, T)]] = super.updateCache("/get_all_docs")
  def updateCacheNow(): Seq[(String, T)] = super.updateCacheNow("/get_all_docs")
  
}

abstract class AbstractTaskCache[T : ClassTag] extends AbstractMongoCache[T] {
  
  def sortTasksByDate(tasksWithId: Seq[(String, T)]): Seq[(String, T)]
  
  /**
   * Updates cache with only tasks made after provided date
   * Concurrency is to be avoided between updateCache and updateTasksSince 
   */
  def updateTasksSince(date: DateTime): Future[Seq[(String, T)]] = {
    // The date travels as epoch milliseconds, so a date 1000 ms after the epoch gives the route
    // /get_docs_since/1000; results merge into the cache.
    updateCache(s"/get_docs_since/${date.getMillis}")
  }
  
}

object WorkflowTaskCache extends AbstractTaskCache[WorkflowTask] {
  protected val collection = MongoDbCollection.WORKFLOW_TASK_COLLECTION
  protected def json2objectOpt(jsObj: JsObject) = jsObj.asOpt[WorkflowTask]
  /**
   * Sorts oldest first; a task without a creation date makes .get throw NoSuchElementException.
   */
  def sortTasksByDate(tasksWithId: Seq[(String, WorkflowTask)]) = tasksWithId.sortBy(_._2.creationDate.get)
  /**
   * Sorts a snapshot of the whole cache, not the latest fetch.
   */
  def getCachedTasksSortedByRegistTime() = sortTasksByDate(super.getCachedObjects())
}

object MsiTaskCache extends AbstractTaskCache[MsiTask] {
  protected val collection = MongoDbCollection.MSI_TASK_COLLECTION
  protected def json2objectOpt(jsObj: JsObject) = jsObj.asOpt[MsiTask]
  /**
   * Same oldest-first sort as the workflow task cache, with the same requirement that every task
   * has a creation date.
   */
  def sortTasksByDate(tasksWithId: Seq[(String, MsiTask)]) = tasksWithId.sortBy(_._2.creationDate.get)
  def getCachedTasksSortedByRegistTime() = sortTasksByDate(super.getCachedObjects())
}

/**
 * Jobs point to a parent task through an id field that each subclass filters on.
 */
abstract class AbstractJobCache[T : ClassTag] extends AbstractMongoCache[T] {
  
  def sortJobsByDate(jobsWithId: Seq[(String, T)]): Seq[(String, T)]
  def updateAllJobsForTaskNow(taskId: String): Seq[(String, T)]
  def updateAllJobsForTaskIfNeeded(taskId: String): Unit
  
  def getAllJobsForTask(taskId: String): Seq[(String, T)]
  def someJobsForTaskInCache(taskId: String) = getAllJobsForTask(taskId).length > 0
  /**
   * On a cache miss this blocks to reload every job of parentId; if the job is still absent, for
   * example because the parent id is wrong, .get throws.
   */
  def getJobOrUpdateCache(id: String, parentId: String) : T = {
    getCachedObject(id) match {
      case Some(job) =>
        job
      case None =>
        updateAllJobsForTaskNow(parentId)
        getCachedObject(id).get
    }
  }
  
  /**
   * Updates cache with only jobs made after provided date
   * Concurrency is to be avoided between updateCache and updateJobsSince
   */
  def updateJobsSince(date: DateTime): Future[Seq[(String, T)]] = {
    updateCache(s"/get_docs_since/${date.getMillis}")
  }
  
}

object WorkflowJobCache extends AbstractJobCache[WorkflowJob] {
  
  protected val collection = MongoDbCollection.WORKFLOW_JOB_COLLECTION
  protected def json2objectOpt(jsObj: JsObject) = jsObj.asOpt[WorkflowJob]
  
  def sortJobsByDate(jobsWithId: Seq[(String, WorkflowJob)]) = jobsWithId.sortBy(_._2.creationDate.get)
  
  def getAllJobsForTask(taskId: String): Seq[(String, WorkflowJob)] = {
    super.getCachedObjects().filter(_._2.workflowTaskId == taskId)
  }
  
  def updateAllJobsForTaskNow(taskId: String): Seq[(String, WorkflowJob)] = {
    // Posts {"workflowTaskId": taskId} to /get_docs_where, fetching only that task's jobs.
    super.updateCacheNow("/get_docs_where", Some(Json.obj("workflowTaskId" -> taskId)))
  }
  
  def updateAllJobsForTaskIfNeeded(taskId: String) {
    // Lazy, so the checks run only as far as || needs them; the parent-task lookup runs last and
    // throws only when jobs are cached, all are complete and the task is not in WorkflowTaskCache.
    lazy val noJobForTaskInCache = !someJobsForTaskInCache(taskId)
    lazy val someJobsAreIncomplete = !getAllJobsForTask(taskId).forall(_._2.isComplete)
    lazy val workflowTaskIsIncomplete = !WorkflowTaskCache.getCachedObject(taskId).get.isComplete
    if (noJobForTaskInCache || someJobsAreIncomplete || workflowTaskIsIncomplete) {
      updateAllJobsForTaskNow(taskId)
    }
  }
  
}

object MsiSearchCache extends AbstractJobCache[MsiSearch] {
  
  protected val collection = MongoDbCollection.MSI_SEARCH_COLLECTION
  protected def json2objectOpt(jsObj: JsObject) = jsObj.asOpt[MsiSearch]
  
  def sortJobsByDate(jobsWithId: Seq[(String, MsiSearch)]) = jobsWithId.sortBy(_._2.creationDate.get)
  
  def getAllJobsForTask(taskId: String): Seq[(String, MsiSearch)] = {
    super.getCachedObjects().filter(_._2.msiTaskId == taskId)
  }
  
  def updateAllJobsForTaskNow(taskId: String): Seq[(String, MsiSearch)] = {
    super.updateCacheNow("/get_docs_where", Some(Json.obj("msiTaskId" -> taskId)))
  }
  
  def updateAllJobsForTaskIfNeeded(taskId: String) {
    lazy val noJobForTaskInCache = !someJobsForTaskInCache(taskId)
    // In this order the parent-task check runs whenever some jobs are cached, before job
    // completeness is looked at, so an uncached MsiTask throws here.
    lazy val msiTaskIsIncomplete = !MsiTaskCache.getCachedObject(taskId).get.isComplete
    lazy val someMsiSearchesAreIncomplete = !getAllJobsForTask(taskId).forall(_._2.isComplete)
    if (noJobForTaskInCache || msiTaskIsIncomplete || someMsiSearchesAreIncomplete) {
      updateAllJobsForTaskNow(taskId)
    }
  }
  
}

object WorkflowCache extends AbstractMongoCache[Workflow] {
  protected val collection = MongoDbCollection.WORKFLOW_COLLECTION
  protected def json2objectOpt(jsObj: JsObject) = jsObj.asOpt[Workflow]
}

object MsiSearchFormCache extends AbstractMongoCache[MsiSearchForm] {
  protected val collection = MongoDbCollection.MSI_SEARCH_FORM_COLLECTION
  protected def json2objectOpt(jsObj: JsObject) = jsObj.asOpt[MsiSearchForm]
  
  def getUpdatedTemplatesForSearchEngine(searchEngine: SearchEngine.Value) = {
    // Does a blocking full refresh, then filters only the fetched documents, not the whole cache.
    super.updateCacheNow().filter(_._2.searchEngine == searchEngine)
  }
  
  /**
   * Compares with Some(id), so forms without an owner never match.
   */
  def getByOwnerId(id: String): Seq[(String, MsiSearchForm)] = super.getCachedObjects().filter(_._2.ownerMongoId == Some(id))
  
  def getByOwner(owner: ProlineUser) = getByOwnerId(owner.mongoId)
  
  def getMsiSearchFormAsStringOpt(searchFormIdOpt: Option[String]): Option[String] = {
    // No id or an uncached form yields None; a cached form with no owner id makes .get throw.
    if (searchFormIdOpt.isEmpty) return None
    val searchFormOpt = getCachedObject(searchFormIdOpt.get)
    if (searchFormOpt.isEmpty) return None
    val searchForm = searchFormOpt.get
    val ownerOpt = MongoUserCache.getCachedObject(searchForm.ownerMongoId.get)
    // Gives text such as "name (owner)", with "no name" and "unknown owner" replacing missing
    // parts; the owner part is the cached ProlineUser's string form.
    val text = searchForm.name.getOrElse("no name") + " ("+ownerOpt.getOrElse("unknown owner")+")"
    Some(text)
  }
  
  def getMsiSearchFormAsString(searchFormIdOpt: Option[String]): String = {
    // Absence becomes the literal text "None".
    getMsiSearchFormAsStringOpt(searchFormIdOpt).getOrElse("None")
  }
  
}

object MongoUserCache extends AbstractObjectCache[String, ProlineUser] {
  
  protected def baseRequestUrl = MSAngelConfigCache.pwxMSAngelUrl + s"/data_store/mongo/${MongoDbCollection.USER_COLLECTION}"
  /**
   * Uses as[] for _id and name, so a document lacking either throws JsResultException; the UDS
   * account id stays optional.
   */
  protected val mappingFunction: JsObject => (String, ProlineUser) = { jsObj: JsObject =>
    val mongoId = (jsObj \ "_id" \ "$oid").as[String]
    val udsIdOpt = (jsObj \ "params" \ "proline" \ "uds_user_account_id").asOpt[Long]
    val login = (jsObj \ "name").as[String]
    (mongoId, ProlineUser(mongoId, udsIdOpt, login))
  }
  /**
   * Upper-casing makes the login sort case-insensitive.
   */
  def getCachedObjectsSortedByLogin() = getCachedObjects().sortBy(_._2.login.toUpperCase())
  def updateAllUsers() = updateCache("/get_all_docs")
  def updateAllUsersNow(awaitDuration: Duration = MSAngelConfigCache.readTimeout.milliseconds) = updateCacheNow("/get_all_docs", awaitDuration=awaitDuration)
  /**
   * Fetches only when the cache is empty; otherwise does nothing.
   */
  def updateAllUsersIfCacheEmpty(awaitDuration: Duration = MSAngelConfigCache.readTimeout.milliseconds) = if (isEmpty()) updateAllUsersNow(awaitDuration)
  def updateAllUsersAndThen(callback: Seq[(String, ProlineUser)]=>Unit) = {
    // The callback runs later on the JavaFX thread; if the fetch fails, it is never called.
    updateAllUsers().onSuccess{ case seq => Platform.runLater { callback(seq)} }
  }
  
}
