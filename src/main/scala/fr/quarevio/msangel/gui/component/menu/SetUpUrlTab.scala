/*
 * Edits the Proline and Mascot server URLs in a setup dialog, tests whether each can be reached,
 * and saves them to the application configuration. The object builds its controls once. apply
 * records the owning stage and returns the same VBox each time. Apply, OK and Enter in either
 * field run _onApplyPressed, which tests both servers, colours unreachable labels red and asks
 * before saving. _updateConfiguration then merges the changed keys into the config, refreshes what
 * depends on each changed server and closes the stage.
 */
package fr.quarevio.msangel.gui.component.menu

import scala.concurrent.duration.DurationInt

import com.typesafe.config.ConfigFactory
import com.typesafe.scalalogging.LazyLogging

import fr.quarevio.msangel.gui.GUI
import fr.quarevio.msangel.gui.component.task.creation.{DataScheduleSubTab, SearchParamsTab}
import fr.quarevio.msangel.gui.component.task.history.msi.{MsiHistoryTree, MsiSearchDetailsTable, MsiTaskDetailsArea}
import fr.quarevio.msangel.gui.dal.MsiTaskHistoryManager
import fr.quarevio.msangel.gui.dal.cache.{MSAngelConfigCache, MSAngelServerConfigCache, MongoUserCache, MsiSearchCache, MsiSearchFormCache, MsiTaskCache, UdsCache}
import fr.quarevio.msangel.om.MSAngelRoutes
import fr.quarevio.util.scalafx.{ScalaFxUtils, GetConfirmationDialog}
import java.util.{HashMap => JHashMap}

import scalafx.Includes._
import scalafx.geometry.{Insets, Pos}
import scalafx.scene.Cursor
import scalafx.scene.control.{Button, ButtonType, Hyperlink, Label, TextField, Tooltip}
import scalafx.scene.input.KeyEvent
import scalafx.scene.layout.{HBox, Priority, StackPane, VBox}
import scalafx.scene.paint.Color
import scalafx.stage.Stage

object SetUpUrlTab extends LazyLogging {
  
  /**
   * Being lazy, the route is resolved on first use; it is appended to the Proline URL for every
   * reachability test.
   */
  lazy private val getHostnameUrl = MSAngelRoutes.StaticResource.getHostname
  
  /**
   * Stays null until apply runs, and OK, Cancel and _updateConfiguration all call close on it, so
   * apply must come before any button is used.
   */
  private var _parentStage : Stage = null
  
  /**
   * Last applied URLs: field text is compared against these to decide what changed, and they are
   * reassigned after a save so an unchanged second Apply adds nothing to the config map.
   */
  var initProlineUrl = MSAngelConfigCache.prolineUrl
  var initMascotUrl = MSAngelConfigCache.mascotUrl

  val DEFAULT_CONN_TIMEOUT = MSAngelConfigCache.connTimeout
  val DEFAULT_READ_TIMEOUT = MSAngelConfigCache.readTimeout

  val prolineLabel = new Label("Proline server URL : ")
  val prolineField = new TextField() {
    hgrow = Priority.Always
    text = initProlineUrl
    // Enter fires applyButton, so pressing it in a field acts like clicking Apply.
    onKeyReleased = { ke: KeyEvent =>
      ScalaFxUtils.fireIfEnterPressed(applyButton, ke)
    }
  }

  val prolineTest = new StackPane() {
    alignment = Pos.TopRight
    children = new Hyperlink("Test connection") {
          onAction = handle {
            // Tests the field text exactly as typed, with no trailing-slash removal.
            GUI.testHttpConnection(prolineField.text() + getHostnameUrl, true)
          }
        }
  }

  val mascotLabel = new Label("Mascot server URL (full path to /cgi folder) : ")
  val mascotField = new TextField() {
    hgrow = Priority.Always
    text = initMascotUrl
    onKeyReleased = { ke: KeyEvent =>
      ScalaFxUtils.fireIfEnterPressed(applyButton, ke)
    }
  }

  val mascotTest = new StackPane() {
    alignment = Pos.TopRight
    children = new Hyperlink("Test connection") {
          onAction = handle {
            // Mascot is probed through /get_params.pl under the given cgi path.
            GUI.testHttpConnection(mascotField.text() + "/get_params.pl", true)
          }
        }
  }

  val applyButton: Button = new Button("Apply") {
    tooltip = new Tooltip { text = "Apply this tab changes." }
    onAction = handle {
      _onApplyPressed()
    }
  }

  val okButton: Button = new Button("OK") {
    tooltip = new Tooltip { text = "Apply this tab changes then close setup dialog." }
    onAction = handle {
      // The stage is closed afterwards whether or not the user agreed to save.
      _onApplyPressed()
      _parentStage.close()
    }
  }

  val cancelButton: Button = new Button("Cancel") {
    onAction = handle {
      _parentStage.close()
    }
  }

  val buttons: HBox = new HBox {
    hgrow = Priority.Always
    alignment = Pos.BaselineCenter
    children = Seq(applyButton, ScalaFxUtils.newHSpacer(spacing = 10), okButton, ScalaFxUtils.newHSpacer(spacing = 10), cancelButton)
  }

  val thisTab = new VBox() {
    padding = Insets(15)
    spacing = 5

    children = Seq(
        ScalaFxUtils.newVSpacer(10),
        prolineLabel,
        prolineField,
        prolineTest,
        ScalaFxUtils.newVSpacer(10, 20),
        mascotLabel,
        mascotField,
        mascotTest,
        ScalaFxUtils.newVSpacer(10),
        buttons)
  }

  /**
   * Each call rebinds the stage that the buttons close.
   */
  def apply(parentStage: Stage): VBox = {
    _parentStage = parentStage
    thisTab
  }
  
  private def _onApplyPressed(): Unit = {

    val newConfigMap = new JHashMap[String, String]()
    var isProlineReachable = false
    var isMascotReachable = false

    val prolineFieldText = prolineField.text()
    val mascotFieldText = mascotField.text()

    val prolineServerUrlChanged = prolineFieldText != initProlineUrl
    val mascotServerUrlChanged = mascotFieldText != initMascotUrl

    //test if server urls are reachable
    if (prolineServerUrlChanged) {
      val newUrl = _removeLastSlash(prolineFieldText)
      newConfigMap.put("proline-config.url", newUrl)
      // An empty field is marked unreachable without any network call.
      isProlineReachable = if (prolineFieldText.isEmpty()) false else GUI.testHttpConnection(newUrl + getHostnameUrl)
    } else {
      // An unchanged URL is tested from the cached config value rather than from initProlineUrl.
      isProlineReachable = GUI.testHttpConnection(MSAngelConfigCache.prolineUrl + getHostnameUrl)
    }
    if (!isProlineReachable)
      prolineLabel.textFill = Color.Red
    else
      prolineLabel.textFill = Color.Black

    if (mascotServerUrlChanged) {
      val newUrl = _removeLastSlash(mascotFieldText)
      newConfigMap.put("mascot-config.url", newUrl)
      isMascotReachable = if (newUrl.isEmpty()) false else GUI.testHttpConnection(newUrl + "/get_params.pl")
    } else {
      isMascotReachable = if (initMascotUrl.isEmpty) false else GUI.testHttpConnection(initMascotUrl + "/get_params.pl")
    }
    if (!isMascotReachable)
      mascotLabel.textFill = Color.Red
    else
      mascotLabel.textFill = Color.Black

    // The dialog defaults to No. Declining leaves the config, caches and stage as they were, with
    // the red labels still shown.
    if (!isProlineReachable || !isMascotReachable) {
      val saveConfirmation = GetConfirmationDialog(
        title = "Server connection error",
        message = "One or more of the server(s) you specified cannot be reached.\nDo you want to save these parameters anyway?",
        initialValue = ButtonType.No)

      if (saveConfirmation) {
        _updateConfiguration(newConfigMap, prolineServerUrlChanged, mascotServerUrlChanged)
      }
    } else {
      _updateConfiguration(newConfigMap, prolineServerUrlChanged, mascotServerUrlChanged)
    }
  }

  /**
   * Only one trailing slash is dropped: "a//" becomes "a/".
   */
  private def _removeLastSlash(str: String): String = {
    if (str.isEmpty()) return ""
    else if (str.endsWith("/")) return str.dropRight(1)
    else return str
  }

  /**
   * newConfigMap holds only the keys whose fields changed. If it is empty, nothing is updated, but
   * the stage still closes.
   */
  private def _updateConfiguration(newConfigMap: JHashMap[String, String], prolineServerUrlChanged: Boolean, mascotServerUrlChanged: Boolean) {
    
    //Set cursor to "busy"
    GUI.stage.scene().setCursor(Cursor.WAIT)
    
    // create a config from existing configFile and newly defined parameters
    if(!newConfigMap.isEmpty){
      // Keys in the map override existing values, and all other settings fall back to the current
      // config. The dotted keys are read as paths, such as url under proline-config.
      val newConfig = ConfigFactory.parseMap(newConfigMap).withFallback(MSAngelConfigCache.getConfigParams())
      MSAngelConfigCache.updateConfig(newConfig)

      // Read back from the cache after the update, so the logged and stored values are the ones
      // now in effect.
      val prolineURL = MSAngelConfigCache.prolineUrl
      val mascotURL = MSAngelConfigCache.mascotUrl
      logger.info("-- SERVERS URLs --")
      logger.info("Proline server : " + prolineURL)
      logger.info("Fake Proline server : " + MSAngelConfigCache.fakeMascotUrl)
      logger.info("Mascot server : " + mascotURL)
      logger.info("------------------")
          
      if (prolineServerUrlChanged) {
        initProlineUrl = prolineURL  
      
        // Views and MSI caches filled from the old Proline server are emptied before the caches
        // reload from the new one, so that its whole MSI history is fetched.
        MsiTaskCache.clear()
        // Views and the owner list are emptied before the reload, so no entries from the old
        // server remain.
        MsiSearchCache.clear()
        MsiHistoryTree.clear()
        MsiSearchDetailsTable.clear()
        MsiTaskDetailsArea.clear()
        DataScheduleSubTab.ownerBox.items().clear()
      
        // The UDS and user caches are refreshed, each with a 15-second await duration, before the
        // search form and history tree are updated from the new server.
        UdsCache.updateAllObjectsNow(awaitDuration = 15 seconds)
        MongoUserCache.updateAllUsersNow(awaitDuration = 15 seconds)
        MsiSearchFormCache.updateCache()
        MsiHistoryTree.updateTreeWhenAllUpdated(MsiTaskHistoryManager.updateCaches())
      }
    
      if (mascotServerUrlChanged) {
        initMascotUrl = mascotURL

        // The new Mascot URL goes to the server config and cache first, then the parameters tab is
        // rebuilt from it.
        MSAngelServerConfigCache.updateMascotURLOnServerAndCache(mascotURL)
      
        SearchParamsTab.updateMascotParamsTab()
      }
    }  
    
    // Closing here means Apply also closes the dialog once a save happens, and the cursor is reset
    // only after that.
    _parentStage.close()
    
    //Set cursor to "ready"
    GUI.stage.scene().setCursor(Cursor.DEFAULT);
     
  }
}
