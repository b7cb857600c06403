/*
 * Keeps in-memory copies of five UDS datastore collections: instruments, instrument
 * configurations, peaklist software, Proline projects and protein match decoy rules. Each cache
 * object names its collection and a function that turns one JSON object into an (id, object) pair.
 * The abstract base builds the request URL from the configured Proline URL and the collection's
 * getAll route, and hands updates to AbstractObjectCache. UdsCache refreshes all five caches in a
 * fixed order, either all of them or only the empty ones.
 */
package fr.quarevio.msangel.gui.dal.cache

import com.typesafe.scalalogging.LazyLogging
import fr.quarevio.msangel.gui.om.{Instrument, InstrumentConfig, ProlineProject, ProlineUser, ProtMatchDecoyRule}
import fr.quarevio.msangel.om.MSAngelRoutes.UdsDatastore
import fr.quarevio.msangel.om.UdsDbTable
import fr.quarevio.msangel.om.UdsDbTable.{mapJsValueToUdsDbTableValue => _, _}
import fr.quarevio.msangel.om.workflow.PeaklistSoftware
import play.api.libs.json.JsObject

import scala.concurrent.duration.{Duration, _}

/**
 * Subclasses must supply collection and mappingFunction. baseRequestUrl is a def, so the Proline
 * URL is read from configuration each time it is asked for.
 */
abstract class AbstractUdsCache[T] extends AbstractObjectCache[Long, T] with LazyLogging {
  override protected def baseRequestUrl: String = MSAngelConfigCache.prolineUrl + UdsDatastore.getAll(collection)
  protected val collection: UdsDbTable.Value
  protected val mappingFunction: (JsObject) => (Long, T)

  /**
   * The default wait is the configured read timeout taken as milliseconds. For example, a setting
   * of 5000 gives a five-second wait.
   */
  def updateAllObjectsNow(awaitDuration: Duration = MSAngelConfigCache.readTimeout.milliseconds) = updateCacheNow(awaitDuration = awaitDuration)
  def updateAllObjects() = updateCache()
}

object UdsCache extends LazyLogging {
  /**
   * The same awaitDuration goes to each of the five caches one after another. It is not one budget
   * shared across the whole refresh.
   */
  def updateAllObjectsNow(awaitDuration: Duration = MSAngelConfigCache.readTimeout.milliseconds): Unit = {
    InstrumentCache.updateAllObjectsNow(awaitDuration)
    InstrumentConfigCache.updateAllObjectsNow(awaitDuration)
    PeaklistSoftwareCache.updateAllObjectsNow(awaitDuration)
    ProlineProjectCache.updateAllObjectsNow(awaitDuration)
    ProtMatchDecoyRuleCache.updateAllObjectsNow(awaitDuration)
  }

  def updateAllObjects(): Unit = {
    InstrumentCache.updateAllObjects()
    InstrumentConfigCache.updateAllObjects()
    PeaklistSoftwareCache.updateAllObjects()
    ProlineProjectCache.updateAllObjects()
    ProtMatchDecoyRuleCache.updateAllObjects()
  }

  /**
   * Only caches that hold nothing are reloaded. A cache that already holds data keeps it, even if
   * that data is out of date.
   */
  def updateAllNowIfCacheEmpty(awaitDuration: Duration = MSAngelConfigCache.readTimeout.milliseconds): Unit = {
    if (InstrumentCache.isEmpty)
      InstrumentCache.updateAllObjectsNow(awaitDuration)

    if (InstrumentConfigCache.isEmpty)
      InstrumentConfigCache.updateAllObjectsNow(awaitDuration)

    if (PeaklistSoftwareCache.isEmpty)
      PeaklistSoftwareCache.updateAllObjectsNow(awaitDuration)

    if (ProlineProjectCache.isEmpty)
      ProlineProjectCache.updateAllObjectsNow(awaitDuration)

    if (ProtMatchDecoyRuleCache.isEmpty)
      ProtMatchDecoyRuleCache.updateAllObjectsNow(awaitDuration)
  }

}

object InstrumentCache extends AbstractUdsCache[Instrument] {
  override protected val collection = INSTRUMENT
  override protected val mappingFunction: (JsObject) => (Long, Instrument) = (jsObj: JsObject) => {
    // The id is read as an Int and widened to Long for the key. A missing or non-numeric field
    // makes play-json's `as` throw a JsResultException.
    val id = (jsObj \ "id").as[Int]
    val name = (jsObj \ "name").as[String]
    (id.toLong, Instrument(id = id, name = name))
  }
  def getInstrumentsSortedByName() = {
    // Names are uppercased before comparing, so the order ignores case: "orbitrap" sorts before
    // "QTOF".
    getCachedObjects().sortBy { _._2.name.toUpperCase }
  }
}

object InstrumentConfigCache extends AbstractUdsCache[InstrumentConfig] {
  override protected val collection = INSTRUMENT_CONFIG
  override protected val mappingFunction: (JsObject) => (Long, InstrumentConfig) = (jsObj: JsObject) => {
    val id = (jsObj \ "id").as[Int]
    val name = (jsObj \ "name").as[String]
    (id.toLong, InstrumentConfig(id = id, name = name))
  }
  def getInstrumentConfigsSortedByName() = {
    getCachedObjects().sortBy { _._2.name.toUpperCase }
  }
}

object PeaklistSoftwareCache extends AbstractUdsCache[PeaklistSoftware] {
  override protected val collection = PEAKLIST_SOFTWARE
  override protected val mappingFunction: (JsObject) => (Long, PeaklistSoftware) = (jsObj: JsObject) => {
    // The id is kept as an Option inside the object, but the key uses id.get. A record without an
    // id therefore throws NoSuchElementException. A missing version simply stays None.
    val id = (jsObj \ "id").asOpt[Long]
    val name = (jsObj \ "name").as[String]
    val versionOpt = (jsObj \ "version").asOpt[String]
    (id.get, PeaklistSoftware(id = id, name = name, version = versionOpt))
  }
  def getSoftwareListSortedByName() = {
    // This sorts on the whole object's toString, not only its name field.
    getCachedObjects().sortBy { _._2.toString.toUpperCase }
  }
}

object ProtMatchDecoyRuleCache extends AbstractUdsCache[ProtMatchDecoyRule] {
  override protected val collection = PROT_MATCH_DECOY_RULE
  override protected val mappingFunction: (JsObject) => (Long, ProtMatchDecoyRule) = (jsObj: JsObject) => {
    val id = (jsObj \ "id").as[Int]
    val name = (jsObj \ "name").as[String]
    val acDecoyTag = (jsObj \ "ac_decoy_tag").as[String]
    (id.toLong, ProtMatchDecoyRule(id = id, name = name, acDecoyTag = acDecoyTag))
  }
  def getRuleListSortedByName() = {
    // Like the software list, this sorts on toString rather than on the name field alone.
    getCachedObjects().sortBy { _._2.toString.toUpperCase }
  }
}

object ProlineProjectCache extends AbstractUdsCache[ProlineProject] {
  /**
   * Placeholder project with id -1 and owner -1. It is never added to the cached objects here.
   */
  val noneProject = ProlineProject(id = -1, name="None (no Proline import supported)", ownerUdsId = -1)
  override protected val collection = PROJECT
  override protected val mappingFunction: (JsObject) => (Long, ProlineProject) = (jsObj: JsObject) => {
    val projectId = (jsObj \ "id").as[Long]
    val projectName = (jsObj \ "name").as[String]
    val ownerId = (jsObj \ "owner").as[Long]
    // The double backslash collects every "members" array at any depth of the object, not only a
    // top-level field, and their ids are joined.
    val membersIds = (jsObj \\ "members").flatMap(_.as[Seq[Long]])
    (projectId, ProlineProject(id = projectId, name = projectName, ownerUdsId = ownerId, membersIds = membersIds))
  }
  def getProjectsSortedByName() = {
    getCachedObjects().sortBy { _._2.name.toUpperCase }
  }

  /**
   * The grouping is rebuilt from the cached objects on every call.
   */
  private def _groupByOwnerUdsId() = {
    getCachedObjects().groupBy(_._2.ownerUdsId)
  }
  /**
   * An absent owner id returns an empty Seq, and so does an owner who has no cached projects.
   */
  def getByOwnerUdsId(ownerUdsIdOpt: Option[Long]): Seq[(Long, ProlineProject)] = {
    if (ownerUdsIdOpt.isEmpty)
      Seq()
    else
      _groupByOwnerUdsId().get(ownerUdsIdOpt.get).getOrElse(Seq())
  }
  def getByOwner(owner: ProlineUser): Seq[(Long, ProlineProject)] = {
    val ownerUdsIdOpt = owner.udsIdOpt
    getByOwnerUdsId(ownerUdsIdOpt)
  }
}
