/*
 * Fetches a Mascot server's parameter listing over HTTP from its get_params.pl script and parses
 * it into a map of name to values. The companion builds the timed request and probes whether the
 * script answers with status 200; the class reuses that request builder with its own mutable
 * timeouts, then splits the response body into blocks.
 */
package fr.quarevio.msangel.gui.searchengine.mascot

import com.typesafe.scalalogging.LazyLogging
import fr.quarevio.msangel.gui.dal.cache.MSAngelConfigCache

import scala.collection.Seq
import scalaj.http.{Http, HttpOptions}

object MascotServerDirectConnection extends LazyLogging {
  /**
   * Both defaults are read from the config cache once, when this object is first initialised.
   */
  val DEFAULT_CONN_TIMEOUT = MSAngelConfigCache.connTimeout
  val DEFAULT_READ_TIMEOUT = MSAngelConfigCache.readTimeout

  def getMascotParamsURL(mascotServerURL: String) = mascotServerURL + "/get_params.pl"

  def getMascotConnexionParams(
                                mascotServerURL: String,
                                connTimeout: Int = DEFAULT_CONN_TIMEOUT,
                                readTimeout: Int = DEFAULT_READ_TIMEOUT
                              ) = {
    Http(getMascotParamsURL(mascotServerURL))
      .option(HttpOptions.connTimeout(connTimeout))
      .option(HttpOptions.readTimeout(readTimeout))
  }

  /**
   * Only the connect timeout can be overridden here; the read timeout keeps its default, and any
   * exception is logged and reported as false.
   */
  def testConnection(mascotServerURL: String, connTimeout: Int = DEFAULT_CONN_TIMEOUT): Boolean = {
    try {
      getMascotConnexionParams(mascotServerURL, connTimeout = connTimeout).asParams.code == 200
    } catch {
      case e:Throwable => MascotServerDirectConnection.logger.warn(e.toString); false
    }
  }

}

class MascotServerDirectConnection(val mascotServerURL: String, var connTimeout: Int = MascotServerDirectConnection.DEFAULT_CONN_TIMEOUT,
                                    var readTimeout: Int = MascotServerDirectConnection.DEFAULT_READ_TIMEOUT) extends IMascotServerConnection with LazyLogging {

  def getMascotParams(): Map[String, Seq[String]] = {

    val paramsBuilder = scala.collection.immutable.Map.newBuilder[String, Seq[String]]
    val mascotParamsAsStr = MascotServerDirectConnection.getMascotConnexionParams(
      mascotServerURL,
      connTimeout = this.connTimeout,
      readTimeout = this.readTimeout
    ).asString

    // Blocks are separated by runs of two or more newlines and open with a bracketed header, e.g.
    // "[DB]" yields key "DB" mapped to the block's remaining lines.
    for (block <- mascotParamsAsStr.body.split("\n\n+")) {

      val lines = block.split("\n")

      if (lines.nonEmpty) {
        val headerLine = lines.head

        if (headerLine.nonEmpty) {

          val blockName = headerLine.substring(1, headerLine.length - 1)
          val linesTail = lines.tail

          // OPTIONS lines are "name value" pairs turned into keys of their own; each line needs a
          // space, and only the text up to the next space is kept.
          if (blockName == "OPTIONS") {
            for (line <- linesTail) { //take all line choices
              val splitArray = line.split(" ")
              val option = splitArray(0)
              val optionValues: String = splitArray(1)

              // This value is comma-separated, e.g. "ReportNumberChoices AUTO,5,10" gives
              // Seq("AUTO", "5", "10").
              if (option == "ReportNumberChoices") {
                paramsBuilder += Tuple2(option, optionValues.split(",").toSeq)
              } else {
                paramsBuilder += Tuple2(option, Seq(optionValues))
              }
            }
          } else {
            paramsBuilder += Tuple2(blockName, linesTail.toSeq)
          }

        }
      }
    }

    logger.trace("Mascot parameters successfully retrieved")

    // If a key appears twice, the later entry wins in the built map.
    paramsBuilder.result()

  }
}
