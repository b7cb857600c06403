/*
 * Builds one left-sided tab pane with a sub-tab per search engine, created once on first access to
 * the object. The Mascot sub-tab shows parameters only if the configured Mascot server answers,
 * and updateMascotParamsTab rebuilds it; the OMSSA sub-tab is disabled per enabledSearchEngineMap.
 */
package fr.quarevio.msangel.gui.component.task.creation

import com.typesafe.scalalogging.LazyLogging
import fr.quarevio.msangel.gui.GUI
import fr.quarevio.msangel.gui.dal.cache.MSAngelConfigCache
import fr.quarevio.msangel.om.SearchEngine
import fr.quarevio.util.scalafx.ShowAlert

import scalafx.Includes._

import scalafx.geometry.Side
import scalafx.scene.control.TabPane.TabClosingPolicy
import scalafx.scene.control.{Label, Tab, TabPane}
import scalafx.scene.layout.{Priority, StackPane}

object SearchParamsTab extends LazyLogging {

  val enabledSearchEngineMap = Map(
    SearchEngine.MASCOT -> true,
    SearchEngine.OMSSA -> false
  )

  /* Content is set by updateMascotParamsTab() */
  val mascotParamSubTab = new Tab {
    graphic = _subTabText(" MASCOT\n PARAMETERS")
  }
  // Must follow mascotParamSubTab: object vals are initialized in order, so calling this earlier
  // would reach a null tab.
  updateMascotParamsTab()

  val omssaParamSubTab = new Tab {
    graphic = _subTabText(" OMSSA\n PARAMETERS")
    content = OmssaParamSubTab()
    disable = !enabledSearchEngineMap(SearchEngine.OMSSA)
  }

  val tabPane = new TabPane {
    side = Side.LEFT
    hgrow = Priority.Always
    vgrow = Priority.Always
    tabMinWidth = 30
    tabMaxWidth = 30
    tabMinHeight = 80
    tabMaxHeight = 80

    tabClosingPolicy = TabClosingPolicy.UNAVAILABLE
    tabs = Seq(
      mascotParamSubTab,
      omssaParamSubTab
    )
  }

  def apply(): TabPane = {
    tabPane
  }

  def updateMascotParamsTab(): Unit = {

    try {
      mascotParamSubTab.content = if (_isMascotReachable()) {
        MascotParamSubTab()
      }
      else {
        new StackPane {
          children = new Label("Unable to retrieve parameters from Mascot server (check MSAngel parameters).")
        }
      }
    } catch {
      // Any failure while building content, including inside MascotParamSubTab, warns the user,
      // logs it and disables the Mascot tab.
      case t: Throwable =>
        ShowAlert.warning("Error", "Unable to display Mascot tab")
        logger.error("Unable to display Mascot tab", t)
        mascotParamSubTab.disable = true
    }
  }

  private def _isMascotReachable(): Boolean = {
    // An empty URL counts as unreachable with no connection attempt; otherwise the server's
    // get_params.pl script is probed.
    if(MSAngelConfigCache.mascotUrl.isEmpty)
      false
    else
      GUI.testHttpConnection(MSAngelConfigCache.mascotUrl+"/get_params.pl")
  }

  private def _subTabText(s: String, w: Double = 80.0): Label = new Label(s) {
    minWidth = w
    maxWidth = w
  }
}
