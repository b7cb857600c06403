/*
 * Loads the application settings from a config file next to the running jar, keeps both the raw
 * Config and a parsed MSAngelConfig in memory, and exposes single settings through accessors.
 * createConfigCache must run before any accessor is called, because they all read the parsed
 * config, which starts unset. updateConfig replaces the raw Config, saves it to disk and then
 * rebuilds the parsed config from it.
 */
package fr.quarevio.msangel.gui.dal.cache

import java.io._
import java.net.URLDecoder

import com.typesafe.config.{Config, ConfigFactory, ConfigRenderOptions}
import com.typesafe.scalalogging.LazyLogging
import fr.quarevio.msangel.gui.om._

object MSAngelConfigCache extends LazyLogging {

  lazy val classLoader = MSAngelConfigCache.getClass.getClassLoader

  // location of the running jar, used to find the external configuration file
  val path = MSAngelConfigCache.getClass.getProtectionDomain.getCodeSource.getLocation.getPath
  /**
   * Decoding turns percent escapes such as %20 back into characters, and backslashes become
   * forward slashes.
   */
  val decodedPath = URLDecoder.decode(path, "UTF-8").replaceAll("\\\\","/")
  /**
   * Points to a config folder that sits beside the directory of the jar.
   */
  val extConfFilePath = decodedPath + "/../config/application.conf"
  val externalConfFile = new File(extConfFilePath)

  private var _configCache: MSAngelConfig = _

  def prolineUrl: String = _configCache.prolineConfig.url

  def pwxMSAngelUrl: String  = prolineUrl + "/PWX/msangel"

  def fakeMascotUrl: String = _configCache.prolineConfig.fakeMascotServerUrl

  def mascotUrl: String = _configCache.mascotConfig.url

  /** The config gives the timers in seconds; these give milliseconds */
  def readTimeout: Int = _configCache.timerConfig.httpReadTimeout * 1000

  def connTimeout: Int = _configCache.timerConfig.httpConnTimeout * 1000

  def autoRefresh: Int = _configCache.timerConfig.autoRefresh

  def inputFilesDir: String = _configCache.inputFilesDir

  def createdMgfFilesDir: String = _configCache.createdMgfFilesDir

  def createdMzdbFilesDir: String = _configCache.createdMzdbFilesDir

  def parFilesDir: String = _configCache.parFilesDir

  def get: MSAngelConfig = {
    _configCache
  }

  def createConfigCache(): Unit = {
    _configCache = getUpdatedConfig
  }

  def updateConfig(newConfig: Config): Unit = {
    // The raw Config is set before the write, so the rebuilt cache reflects newConfig even when
    // saving fails.
    setConfigParams(newConfig)
    try {
      this.synchronized {
        val renderOptions = ConfigRenderOptions
          .concise()
          .setComments(true) //prevent comments to be stripped
          .setFormatted(true) //pretty print
          .setJson(false) //prevent transforming data to Json
        //rendering the config to a String Object
        val render = newConfig.root().render(renderOptions)
        // write it in a file
        val fileWriter = new FileWriter(externalConfFile)
        try fileWriter.write(render) finally fileWriter.close()
      }

    } catch {
      // A failed write is only logged, and the finally block still applies the new settings for
      // this session.
      case e: Exception =>
        logger.warn("Can't save settings in application.conf : {}", e.getMessage)
    } finally {
      createConfigCache()
    }
  }

  private var _appConfParams : Config = null
  def getConfigParams(): Config = {
    // The file is parsed on the first call only. Later calls return the stored Config, including
    // one set by setConfigParams.
    if(_appConfParams == null) {
      this.synchronized {
        _appConfParams = ConfigFactory.parseFile(externalConfFile)
      }
    }
    _appConfParams
  }

  def setConfigParams(newConfig: Config): Unit = {
    this.synchronized {
      _appConfParams = newConfig
    }
  }

  def getUpdatedConfig: MSAngelConfig = {
    MSAngelConfig(getConfigParams)
  }
}
