package fr.quarevio.msangel.gui.component.menu

import com.typesafe.scalalogging.LazyLogging
import fr.quarevio.msangel.gui.GUI
import fr.quarevio.msangel.gui.dal.cache.{MSAngelConfigCache, MSAngelServerConfigCache}
import fr.quarevio.msangel.gui.dal.DataStoreRetriever
import fr.quarevio.msangel.om.{MSAngelServerConfig, MountPointsMapKeys}
import fr.quarevio.util.scalafx.implicits._
import play.api.libs.json.JsObject
import scalafx.Includes._
import scalafx.application.Platform
import scalafx.geometry.{Insets, Pos}
import scalafx.scene.Cursor
import scalafx.scene.control._
import scalafx.scene.layout._
import scalafx.stage.Stage

import scala.collection.mutable
import scala.concurrent.Future
import scala.util.{Failure, Success}

/**
  * "Set up Proline Mount Points" tab for the setup dialog.
  *
  */
object SetUpProlineMountPointsTab extends LazyLogging {

  import fr.quarevio.util.scalafx.ScalaFxUtils._
  import fr.quarevio.msangel.om.MSAngelRoutes._

  import scala.concurrent.ExecutionContext.Implicits.global

  val DEFAULT_CONN_TIMEOUT = MSAngelConfigCache.connTimeout
  val DEFAULT_READ_TIMEOUT: Int = MSAngelConfigCache.readTimeout

  val keys = MountPointsMapKeys
  import keys._

  private var _parentStage: Stage = _

  /**
   * The cache is refreshed once, the first time this object is accessed. The same instance is then
   * mutated and sent on Apply.
   */
  private var _localConfig: MSAngelServerConfig = MSAngelServerConfigCache.updateCacheNow()

  // Raw & mzDB  files  line
  val rawFilesLabel = new Label("Raw files (.RAW, .D, .WIFF) mount point : ")
  val rawFilesBox = new ComboBox[String]
  val rawFilesSuggestion = new Label()

  val mzdbFilesLabel = new Label("mzDB files mount point : ")
  val mzdbFilesBox = new ComboBox[String]()
  val mzdbFilesSuggestion = new Label()

  // Mascot Line
  val mascotLabel = new Label("Mascot mount point : ")
  val mascotBox = new ComboBox[String]
  val mascotSuggestion = new Label()

  // OMSSA Line
  val omssaLabel = new Label("OMSSA mount point : ") {
    disable = true
  }
  val omssaBox = new ComboBox[String] {
    disable = true
  }
  val omssaSuggestion = new Label()

  // Buttons Line
  val applyButton: Button = new Button("Apply") {
    tooltip = new Tooltip {
      text = "Apply this tab changes."
    }
    onAction = handle { _onApplyPressed() }
  }

  val okButton: Button = new Button("OK") {
    tooltip = new Tooltip {
      text = "Apply this tab changes then close setup dialog."
    }
    onAction = handle {
      // Changes are applied before the stage is closed. _parentStage must already be set through
      // apply(parentStage).
      _onApplyPressed()
      _parentStage.close()
    }
  }

  val cancelButton: Button = new Button("Cancel") {
    onAction = handle { _parentStage.close() }
  }

  /**
   * All four boxes are sized, filled and read on Apply, including the raw and mzDB boxes that
   * thisTab does not contain.
   */
  val boxes = Seq(rawFilesBox, mzdbFilesBox, mascotBox, omssaBox)

  for (label <- Seq(mascotSuggestion, omssaSuggestion)) {
    label.visible = false
    label.style = "-fx-font-style: italic;"
  }

  val buttons = new HBox {
    hgrow = Priority.Always
    alignment = Pos.BaselineCenter
    children = Seq(applyButton, newHSpacer(maxW = 10), okButton, newHSpacer(maxW = 10), cancelButton)
  }

  val thisTab = new VBox {
    margin = Insets(15)
    spacing = 5
    children = Seq(
      newVSpacer(10),
      mascotLabel,
      mascotBox,
      mascotSuggestion,
      newVSpacer(10),
      omssaLabel,
      omssaBox,
      omssaSuggestion,
      newVSpacer(10),
      buttons
    )
  }

  for (box <- boxes) {
    box.hgrow = Priority.Always
    // Each box keeps its preferred width bound to the tab's width.
    box.prefWidth <== thisTab.width
  }

  /**
    * @param parentStage : Parent stage of Set up scene, will be used to close set up window.
    */
  def apply(parentStage: Stage): VBox = {
    // The same VBox instance is returned on every call. Only the stage used by OK and Cancel
    // changes.
    this._parentStage = parentStage
    thisTab
  }

  /**
    * Retrieve the values of Proline mount points from the server.
    *
    * @return Future [ Seq [ Option [ HashMap [String, Any] ] ] ]
    * This Future must then be sent to onShowingBuildContent.
    *
    */
  def getFutureMountPointsMap(): Future[Seq[Option[mutable.HashMap[String, Any]]]] = {

    // The wait cursor is put back to DEFAULT by onShowingBuildContent, on failure and after the
    // tab is filled.
    GUI.stage.scene().setCursor(Cursor.WAIT)

    /**
      * Function to map JsObject in HashMap, to retrieve data easily.
      *
      * @return Map with following keys:
      *         - RAW_FILES, MZDB_FILES, MASCOT, OMSSA
      *         - or, when those are not defined, PUTATIVE_RAW_FILES, PUTATIVE_MZDB_FILES, PUTATIVE_MASCOT, PUTATIVE_OMSSA
      *         - ALL
      *
      */
    def _mappingFunction(jsObj: JsObject): mutable.HashMap[String, Any] = {
      val map = new scala.collection.mutable.HashMap[String, Any]

      /**
        * At key, put value corresponding to key in jsObj OR if value is not defined for this key,
        * put at putativeKey the value corresponding to putativeKey.
        *
        */
      def _fillMap(key: String, putativeKey: String): Unit = {
        // At most one of key or putativeKey ends up in the map. The putative value is only stored
        // when the definitive one is absent.
        val matchOpt = (jsObj \ key).asOpt[String]
        if (matchOpt.isDefined) {
          map.update(key, matchOpt.get)
        } else {
          (jsObj \ putativeKey).asOpt[String].map(map.update(putativeKey, _))
        }
      }

      _fillMap(RAW_FILES, PUTATIVE_RAW_FILES)
      _fillMap(MZDB_FILES, PUTATIVE_MZDB_FILES)
      _fillMap(MASCOT, PUTATIVE_MASCOT)
      _fillMap(OMSSA, PUTATIVE_OMSSA)
      // ALL is mandatory. Without it the mapping throws, so no partial map is ever returned.
      val allOpt = (jsObj \ ALL).asOpt[List[String]]
      if (allOpt.isDefined) {
        map.update(ALL, allOpt.get)
      } else {
        throw new Exception("key \"All\" in mount points map shouldn't be null")
      }
      map
    }

    val requestUrl = MSAngelConfigCache.prolineUrl + ServerConfiguration.getMountPoints

    DataStoreRetriever.retrieve[mutable.HashMap[String, Any]](requestUrl, _mappingFunction)
  }

  /**
    * Build the tab content once the mount points map has been obtained.
    *
    */
  def onShowingBuildContent(futureMapOptInSeq: Future[Seq[Option[mutable.HashMap[String, Any]]]]): Unit = {
    futureMapOptInSeq.onComplete {

      case Failure(e) =>
        logger.warn(e.getMessage)
        GUI.stage.scene().setCursor(Cursor.DEFAULT)

      case Success(mapInListOpt) =>
        // Only the first element of the sequence is used. An empty sequence makes head throw, and
        // a None fails the require.
        val mapOpt = mapInListOpt.head

        require(
          mapOpt.isDefined,
          "No mount points map could be defined from HTTP response"
        )

        _initTabAndCache(mapOpt.get)

        GUI.stage.scene().setCursor(Cursor.DEFAULT)

    } // End of onComplete Block
  }

  /**
    * Add data in relevant comboBoxes / label, for they may follow what was found on server.
    *
    * @param map HashMap which contains values defined.
    */
  private def _initTabAndCache(map: mutable.HashMap[String, Any]): Unit = {

    // onComplete runs on a global execution-context thread, so every combo box and label change is
    // posted to the JavaFX application thread.
    Platform.runLater {
      val mountPoints = map(ALL).asInstanceOf[List[String]]
      boxes.foreach(_.items = mountPoints)

      /**
        * Match key and putativeKey in map to determine which value should be set as default value in comboBox
        * if any, and which suggestion should be made otherwise
        */
      def setMountPoint(key: String, putativeKey: String, matchBox: ComboBox[String],
                        suggestionLabel: Label, setOptInLocalConfig: (Option[String]) => Unit): Unit = {

        val matchOpt = map.get(key).asInstanceOf[Option[String]]
        // The server's value, None included, is copied into _localConfig. Apply then compares
        // selections against what the server reported, and an empty box (None) against a missing
        // key (None) counts as no change.
        setOptInLocalConfig(matchOpt)
        if (matchOpt.isDefined) {
          matchBox.selectionModel().select(matchOpt.get)
          suggestionLabel.visible = false
        } else {
          matchBox.selectionModel().clearSelection()
          // If there is any putative value, suggest it
          val guessOpt = map.get(putativeKey).asInstanceOf[Option[String]]
          if (guessOpt.isDefined) {
            val guess = guessOpt.get
            // The + and - operators share precedence and associate left, so this is (all mount
            // points) minus the first occurrence of the guess. With items [a, b, c] and guess b,
            // the box gets [b, a, c].
            val otherMountPoints = mutable.ArrayBuffer[String]() ++ mountPoints - guess
            matchBox.items = Seq(guess) ++ otherMountPoints.toList
            suggestionLabel.visible = true
            suggestionLabel.text = "Suggestion: " + guess
          } else {
            suggestionLabel.visible = false
          }
        }
      }

      setMountPoint(RAW_FILES, PUTATIVE_RAW_FILES, rawFilesBox, rawFilesSuggestion,
        _localConfig.rawFilesMountPoint = _)
      setMountPoint(MZDB_FILES, PUTATIVE_MZDB_FILES, mzdbFilesBox, mzdbFilesSuggestion,
        _localConfig.mzdbFilesMountPoint = _)
      setMountPoint(MASCOT, PUTATIVE_MASCOT, mascotBox, mascotSuggestion,
        _localConfig.mascotMountPoint = _)
      setMountPoint(OMSSA, PUTATIVE_OMSSA, omssaBox, omssaSuggestion,
        _localConfig.omssaMountPoint = _)
    }

  } // End of definition of _initTabAndCache

  private def _onApplyPressed(): Unit = {
    // Flag local variable to monitor if at least one change has been made
    var someUpdated = false
    // Set new cache values if selected values are not the same than those already in cache (avoid useless http request)
    val rawFilesMpOpt = Option(rawFilesBox.selectionModel().getSelectedItem)
    val mzdbFilesMpOpt = Option(mzdbFilesBox.selectionModel().getSelectedItem)
    val mascotMpOpt = Option(mascotBox.selectionModel().getSelectedItem)
    val omssaMpOpt = Option(omssaBox.selectionModel().getSelectedItem)
    if (rawFilesMpOpt != _localConfig.rawFilesMountPoint) {
      _localConfig.rawFilesMountPoint = rawFilesMpOpt
      someUpdated = true
    }
    if (mzdbFilesMpOpt != _localConfig.mzdbFilesMountPoint) {
      _localConfig.mzdbFilesMountPoint = mzdbFilesMpOpt
      someUpdated = true
    }
    if (mascotMpOpt != _localConfig.mascotMountPoint) {
      _localConfig.mascotMountPoint = mascotMpOpt
      someUpdated = true
    }
    if (omssaMpOpt != _localConfig.omssaMountPoint) {
      _localConfig.omssaMountPoint = omssaMpOpt
      someUpdated = true
    }
    // A single server update is sent, however many fields changed, and only if at least one did.
    if (someUpdated) MSAngelServerConfigCache.updateConfigOnServerAndCache(_localConfig)

    logger.info("-- Proline mount points --")
    // These values are read back from the cache, so they show the state after the update, not the
    // combo selections.
    logger.info("Raw files mount point : " + MSAngelServerConfigCache.rawFilesMountPoint)
    logger.info("mzDB files mount point : " + MSAngelServerConfigCache.mzdbFilesMountPoint)
    logger.info("Mascot result files mount point : " + MSAngelServerConfigCache.mascotMountPoint)
    logger.info("OMSSA result files mount point : " + MSAngelServerConfigCache.omssaMountPoint)
    logger.info("------------------")

  }

}
