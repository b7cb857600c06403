/*
 * Checks the setup dialog's mount points tab and conversion tools tab: each builds its content as
 * it would when shown, takes a choice and sends it with Apply, and the result is checked by
 * reading the server configuration back. The mount points test also checks that Apply sends
 * nothing when no choice has changed.
 */
package fr.quarevio.msangel.gui.component

import fr.quarevio.msangel.gui.TestEnv._
import fr.quarevio.msangel.gui.component.menu.{SetUpConversionToolPathTab, SetUpProlineMountPointsTab}
import fr.quarevio.msangel.gui.dal.cache.MSAngelServerConfigCache
import fr.quarevio.msangel.om.MSAngelRoutes
import org.junit.Assert._
import org.junit.{BeforeClass, Test}
import play.api.libs.json.Json

import scalafx.Includes._

object SetUpTabsTest {
  @BeforeClass def startServer(): Unit = start()
}

/** The setup dialog's mount points and conversion tools tabs */
class SetUpTabsTest {

  /**
   * Fetched fresh from the server on every use, never taken from an earlier read.
   */
  private def serverConfig = MSAngelServerConfigCache.updateCacheNow()

  @Test def mountPointsTabSuggestsThenSendsOnlyAChangedChoice(): Unit = {
    import SetUpProlineMountPointsTab._
    // The content is built the way the tab's showing handler would build it, from the mount points
    // map fetched from the server.
    fx(onShowingBuildContent(getFutureMountPointsMap()))
    eventually("the mount points") { Some(fx(mascotBox.items().toList)).filter(_.nonEmpty) }
    assertEquals("Suggestion: mascot_results", fx(mascotSuggestion.text()))
    assertTrue(fx(mascotSuggestion.visible()))
    assertEquals("mascot_results", fx(mascotBox.items().head))

    // a change made elsewhere stays while Apply has nothing to send
    val marked = serverConfig.copy(msDataConverterPath = Some("set elsewhere"))
    // The server configuration is changed behind the tab's back to mark it.
    post(MSAngelRoutes.ServerConfiguration.setConfig, Json.obj("server_config" -> marked))
    fx(applyButton.fire())
    // A request that should not be sent gives nothing to wait for, so a fixed pause lets any such
    // request arrive before the marker is checked.
    Thread.sleep(500)
    assertEquals(Some("set elsewhere"), serverConfig.msDataConverterPath)

    fx {
      // Picking the suggested label counts as a change, so this Apply sends it.
      mascotBox.selectionModel().select("mascot_results")
      applyButton.fire()
    }
    eventually("the new mount point on the server") { serverConfig.mascotMountPoint }
    assertEquals(Some("mascot_results"), serverConfig.mascotMountPoint)
  }

  @Test def conversionToolsTabSendsAChangedPath(): Unit = {
    import SetUpConversionToolPathTab._
    // Read without fx, before the tab content is built.
    assertEquals("Full path to ProteoWizard MsConvert (version 3.0.9):", msConvertLabel.text())
    fx(onShowingBuildContent())
    // the stand-in runs on this machine, so its paths can be browsed
    eventually("Browse enabled") { Some(fx(msConvertBrowse.disabled())).filter(!_) }
    // Setting the field is the change that makes Apply send the path.
    fx {
      msConvertField.text = "/opt/pwiz/msconvert.exe"
      applyButton.fire()
    }
    eventually("the new path on the server") { serverConfig.msconvertPath.filter(_ == "/opt/pwiz/msconvert.exe") }
  }
}
