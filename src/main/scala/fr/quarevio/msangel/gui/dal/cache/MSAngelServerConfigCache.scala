/*
 * Keeps a client-side copy of the server configuration, fetched from the Proline server over HTTP,
 * and exposes its tool paths, mount points and search engine URL. The copy starts as a default
 * MSAngelServerConfig. updateCache or updateCacheNow replaces it with the fetched version. The two
 * update-on-server methods write it locally first and then post the change. All requests use the
 * shared WS client and build their URLs from MSAngelConfigCache.prolineUrl, so that cache must be
 * created before this object is first used.
 */
package fr.quarevio.msangel.gui.dal.cache

import com.typesafe.scalalogging.LazyLogging
import fr.quarevio.msangel.gui.GUI
import fr.quarevio.msangel.gui.dal.DataStoreRetriever
import fr.quarevio.msangel.om._
import play.api.libs.json.{JsValue, Json}
import play.api.libs.ws.WSResponse
import play.api.libs.ws.ning.NingWSClient

import scala.concurrent.{Await, Future}
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration.Duration

object MSAngelServerConfigCache extends LazyLogging {

  implicit val WS: NingWSClient = GUI.app.WS

  /**
   * Holds the default until a fetch or a local update stores something else. get and the accessors
   * always return whatever value was stored last.
   */
  private var _cache: MSAngelServerConfig = MSAngelServerConfig()

  /**
   * Evaluated once at object initialisation, so a later change to the Proline URL does not affect
   * this address.
   */
  val requestURL = MSAngelConfigCache.prolineUrl + MSAngelRoutes.ServerConfiguration.getConfig

  def get: MSAngelServerConfig = _cache

  private def _jsValue2MsAngelServerConfig(jsObj: JsValue): MSAngelServerConfig = {
    val configOpt = jsObj.asOpt[MSAngelServerConfig]
    configOpt.getOrElse(MSAngelServerConfig())
  }

  def updateCache(): Future[MSAngelServerConfig] = {
    val futureSeqOpt = DataStoreRetriever.retrieve(requestURL, _jsValue2MsAngelServerConfig)
    // The future fails if the retrieved sequence is empty or its first element is None, because
    // head and get throw. In that case the cache stays unchanged.
    futureSeqOpt.map( (seqOpt: Seq[Option[MSAngelServerConfig]]) => {
      val config = seqOpt.head.get
      _cache = config
      _cache
    })
  }

  def updateCacheNow(): MSAngelServerConfig = {
    val objectOptionsSeq = DataStoreRetriever.retrieveNow(requestURL, _jsValue2MsAngelServerConfig)
    // Unlike updateCache, an empty result or a None leaves the cache untouched. It then returns a
    // fresh default instead of the cached value.
    if(objectOptionsSeq.isEmpty) {
      MSAngelServerConfig()
    } else {
      val configOpt = objectOptionsSeq.head
      if(configOpt.isEmpty) {
        MSAngelServerConfig()
      } else {
        _cache = configOpt.get
        _cache
      }
    }
  }

  def updateConfigOnServerAndCache(newServerConfig: MSAngelServerConfig): Future[Unit] = {
    // The cache is replaced before the request is sent, so it holds the new values whatever the
    // server answers. The returned future only logs the response status and body.
    _cache = newServerConfig
    val requestURL = MSAngelConfigCache.prolineUrl + MSAngelRoutes.ServerConfiguration.setConfig
    val configAsJson = Json.obj(
      "server_config" -> newServerConfig)

    val futureResp = WS.url(requestURL).withHeaders("Content-Type" -> "application/json").post(configAsJson)
    futureResp.map( resp => {
      logger.info(resp.statusText + ":" + resp.body)
    })
  }

  def updateMascotURLOnServerAndCache(newUrl: String): Future[Unit] = {
    // This changes a field of the currently cached object in place instead of storing a new
    // object.
    _cache.mascotUrl = Option(newUrl)
    val requestURL = MSAngelConfigCache.prolineUrl +
      MSAngelRoutes.ServerConfiguration.setSearchEngineUrl(SearchEngine.MASCOT.toString)
    val urlAsJson = Json.obj("search_engine_url" -> newUrl)

    val futureResp = WS.url(requestURL).withHeaders("Content-Type" -> "application/json").post(urlAsJson)
    futureResp.map( resp => {
      logger.info(resp.statusText + ":" + resp.body)
    })
  }

  def msConvertPath: Option[String] = _cache.msconvertPath

  def msDataConverterPath: Option[String] = _cache.msDataConverterPath

  def extractMsnPath: Option[String] = _cache.extractmsnPath

  def raw2mzdbPath: Option[String] = _cache.raw2mzdbPath

  def mzdbAccessPath: Option[String] = _cache.mzdbaccessPath

  def mzdbAccessJavaArgs: Option[Array[String]] = _cache.mzdbaccessJavaArgs

  def mascotUrl: Option[String] = _cache.mascotUrl

  def rawFilesMountPoint: Option[String] = _cache.rawFilesMountPoint

  def mzdbFilesMountPoint: Option[String] = _cache.mzdbFilesMountPoint

  def mascotMountPoint: Option[String] = _cache.mascotMountPoint

  def omssaMountPoint: Option[String] = _cache.omssaMountPoint

  /**
    * return the right "***Path" requested by a tool configuration
    *
    * @param tool one of the possible value of FileConversionTool Enum
    * @return the path to the tool
    */
  def get(tool: FileConversionTool.EnumVal): Option[String] = {
    // Each tool value maps to its own path accessor, so a tool with no path in the cached config
    // yields None.
    tool match {
      case FileConversionTool.MSCONVERT => this.msConvertPath
      case FileConversionTool.MS_DATA_CONVERTER => this.msDataConverterPath
      case FileConversionTool.EXTRACT_MSN => this.extractMsnPath
      case FileConversionTool.RAW2MZDB => this.raw2mzdbPath
      case FileConversionTool.MZDB_ACCESS => this.mzdbAccessPath
    }
  }

  def getMountPointValue(mpDirType: ProlineManagedDirectoryType.Value, mpLabel: Option[String] = None): Future[WSResponse] = {
    val url = MSAngelConfigCache.prolineUrl + MSAngelRoutes.ServerConfiguration.getMountPointsValue

    val bodyAsJson = Json.obj(
      "mount_point_dir_type" -> mpDirType.toString,
      "mount_point_label" -> mpLabel
      )
    WS.url(url).post(bodyAsJson)
  }

  def getMountPointValueNow(mpDirType: ProlineManagedDirectoryType.Value,
                            mpLabel: Option[String] = None,
                           duration: Duration = Duration.Inf): WSResponse = {
    // Blocks the calling thread until the response arrives. With the default infinite duration it
    // never times out.
    Await.result(getMountPointValue(mpDirType, mpLabel), duration)
  }

}
