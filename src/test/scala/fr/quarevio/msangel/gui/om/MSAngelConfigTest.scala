/*
 * Checks that MSAngelConfig fills the keys missing from a partial config with defaults: the fake
 * Mascot server URL is built on the Proline URL given, and the timer config keeps its other
 * defaults beside the one read timeout set here.
 */
package fr.quarevio.msangel.gui.om

import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.Test

class MSAngelConfigTest {

  @Test def partialConfigIsMergedWithTheDefaults(): Unit = {
    val config = MSAngelConfig(ConfigFactory.parseString(
      """proline-config.url = "http://pwx:8080"
        |timers.http.read-timeout = 30
        |input-files-dir = "/data"""".stripMargin))
    assertEquals("http://pwx:8080/PWX/msangel/fake_mascot_server", config.prolineConfig.fakeMascotServerUrl)
    assertEquals(TimerConfig(60, 30, 5), config.timerConfig)
    assertEquals("/data", config.inputFilesDir)
  }
}
