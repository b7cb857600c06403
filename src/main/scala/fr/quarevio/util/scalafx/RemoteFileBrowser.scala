package fr.quarevio.util.scalafx

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future
import play.api.libs.ws._

import play.api.libs.json._

import scala.util.{ Success, Failure }

import fr.quarevio.msangel.gui.GUI
import fr.quarevio.msangel.gui.dal.cache.MSAngelConfigCache

/**
 * Browser for the remote file system exposed by the Proline web server.
 * 
 * Requests are run asynchronously through the shared WS client:
 *   - the directory route is queried to retrieve the directories
 *   - the content route is meant to retrieve the files
 */
object RemoteFileBrowser {

  val WS = GUI.app.WS

  /**
   * Read once, when the object is first used, so later changes to the configured Proline URL are
   * not seen.
   */
  private val _urlBase = MSAngelConfigCache.prolineUrl + "/PWX/proline/"

  /**
   * Returns at once: both requests only start here, and their results come later on other threads,
   * in no fixed order.
   */
  def apply(
    title: String,
    queryString: String,
    directoryRoots: Array[String],
    multiSelect: Boolean,
    onValid: () => Unit,
    extensionFilter: String = "*.*", 
    directoryRoute: Option[String] = None,
    contentRoute: Option[String] = None
  ) {

    val _directoryRoute = directoryRoute.getOrElse("get_dir_by_alias")
    _getDirectories(_directoryRoute,queryString)

    val _contentRoute = contentRoute.getOrElse("get_dir_content")
    _getFiles(_contentRoute,queryString)

  }

  private def _getDirectories(directoryRoute: String, queryString: String) = {
        
    val url = _urlBase + directoryRoute + queryString
    println("url",url)
    
    val futureResp: Future[WSResponse] = WS.url(url).get()
    
    // This callback runs on the global execution context, not the JavaFX thread, so any UI update
    // from here must be moved onto that thread.
    futureResp onComplete {
      case Failure(e) => println("nope")
      case Success(resp : WSResponse) => {
        println("in resp")
        println(resp)
        val respAsJsonOpt = Option(Json.parse(resp.body))
        println()
        
        println("respAsJsonOpt",respAsJsonOpt)
      }
      
    }
  }
  
  private def _getFiles(contentRoute: String, queryString: String) = {

    val url = _urlBase + contentRoute + queryString
    println("url",url)

    val futureResp: Future[WSResponse] = WS.url(url).get()

    futureResp onComplete {
      case Failure(e) => println("nope")
      case Success(resp : WSResponse) => println("respAsJsonOpt", Option(Json.parse(resp.body)))
    }
  }

}
