/*
 * Builds the GUI's typed settings from a Typesafe Config by putting built-in defaults under the
 * supplied values, then reading the Proline, Mascot and timer sections into small case classes
 * plus four directory paths. The case class constructors check their values with require, so bad
 * settings throw IllegalArgumentException inside apply.
 */
package fr.quarevio.msangel.gui.om

import com.typesafe.config.{Config, ConfigFactory}

object MSAngelConfig {
  def apply(config: Config): MSAngelConfig = {
    import scala.collection.JavaConversions.mapAsJavaMap
    val defaultConfig = ConfigFactory.parseMap(mapAsJavaMap(Map(
      "proline-config.url" -> "http://localhost:9000",
      "mascot-config.url" -> "http://mascot-host.example /mascot/cgi",
      "timers.http.read-timeout" -> 10,
      "timers.http.connection-timeout" -> 5,
      "timers.auto-refresh" -> 60
    )))
    // withFallback keeps every supplied key and takes missing ones from the defaults, so a config
    // holding only proline-config.url still gets all three timers.
    val mergedConfig = config.withFallback(defaultConfig)

    val pc = mergedConfig.getConfig("proline-config")
    val prolineConf = ProlineConfig(
      url = pc.getString("url"),
      fakeMascotServerUrl = pc.getString("url")+"/PWX/msangel/fake_mascot_server"
    )
    val mc = mergedConfig.getConfig("mascot-config")
    val mascotConf = MascotConfig(
      url = mc.getString("url")
    )
    val tc = mergedConfig.getConfig("timers")
    val timerConf = TimerConfig (
      autoRefresh = tc.getInt("auto-refresh"),
      httpReadTimeout = tc.getInt("http.read-timeout"),
      httpConnTimeout = tc.getInt("http.connection-timeout")
    )

    // getStringOrElse comes from the package object's ConfigWrapper
    val inputFilesDir =  mergedConfig.getStringOrElse("input-files-dir", null)
    val createdMgfFilesDir =  mergedConfig.getStringOrElse("created-mgf-files-dir", null)
    // These directory keys have no defaults, so the fields stay null when absent and readers must
    // null-check them.
    val createdMzdbFilesDir =  mergedConfig.getStringOrElse("created-mzdb-files-dir", null)
    val parFilesDir = mergedConfig.getStringOrElse("par-files-dir", null)
    MSAngelConfig(
      prolineConf,
      mascotConf,
      timerConf,
      inputFilesDir,
      createdMgfFilesDir,
      createdMzdbFilesDir,
      parFilesDir)
  }
}

case class MSAngelConfig(
                          prolineConfig: ProlineConfig,
                          mascotConfig: MascotConfig,
                          timerConfig: TimerConfig,
                          inputFilesDir: String,
                          createdMgfFilesDir: String,
                          createdMzdbFilesDir: String,
                          parFilesDir: String
                        ) {
  // Only the Proline section is checked here; the other fields may be null.
  require(prolineConfig != null, "Proline is not configured")
}

case class ProlineConfig(url: String, fakeMascotServerUrl: String) {
}

/**
 * apply never sets mascotUser, so it stays null.
 */
case class MascotConfig(url: String, mascotUser: String = null) {

}

case class TimerConfig(autoRefresh: Int, httpReadTimeout: Int, httpConnTimeout: Int) {
  // With the defaults of 60, 10 and 5 every check passes, while a configured 0 throws.
  require(autoRefresh > 0, "Invalid auto-refresh interval (seconds)")
  require(httpReadTimeout > 0, "Invalid read timeout (seconds)")
  require(httpConnTimeout > 0, "Invalid connection timeout (seconds)")
}
