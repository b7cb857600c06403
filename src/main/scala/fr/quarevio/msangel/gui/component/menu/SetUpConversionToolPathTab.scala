/*
 * Builds a settings tab for the paths of the external file conversion tools, plus the Java
 * arguments for mzdb-access, all stored in the MSAngel server configuration. The form is first
 * filled from a config fetched when the object initialises. onShowingBuildContent later refetches
 * the config in the background and refills the fields on the JavaFX thread. Apply copies each
 * field into the shared _localConfig and, only when something differs, pushes it to the server and
 * cache; OK does the same and then closes the stage. apply(parentStage) must run before OK or
 * Cancel is used, since both close _parentStage.
 */
package fr.quarevio.msangel.gui.component.menu

import com.typesafe.scalalogging.LazyLogging
import fr.quarevio.msangel.gui.GUI
import fr.quarevio.msangel.gui.dal.cache.{ConversionToolConfigCache, MSAngelServerConfigCache}
import fr.quarevio.msangel.gui.resource.IconResource
import fr.quarevio.msangel.om.workflow.operation.conversion.MzdbAccess
import fr.quarevio.msangel.om.{FileConversionTool, MSAngelServerConfig}
import fr.quarevio.util.scalafx.ScalaFxUtils

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration.DurationInt
import scala.util.{Failure, Success}
import scalafx.Includes._
import scalafx.beans.property.BooleanProperty
import scalafx.geometry.{Insets, Pos}
import scalafx.stage.FileChooser.ExtensionFilter
import scalafx.stage.Stage
import scalafx.application.Platform
import scalafx.scene.Cursor
import scalafx.scene.control._
import scalafx.scene.input.KeyEvent
import scalafx.scene.layout.{HBox, Priority, VBox}

object SetUpConversionToolPathTab extends LazyLogging {
  /**
   * Stays null until apply(parentStage) assigns it; OK and Cancel call close() on it.
   */
  private var _parentStage: Stage = _ //ATTENTION: must be set first !
  /**
   * Shared mutable config: _updatePathsInNewConfig edits it in place, _initTabAndCache replaces it
   * whole, and _onApplyPressed sends it to the server.
   */
  private var _localConfig = MSAngelServerConfigCache.updateCacheNow()
  /**
   * Starts true, so the warning shows and the bound Browse buttons stay disabled until
   * onShowingBuildContent has asked GUI.app.notOnServerMachine.
   */
  private val _guiNotOnServerMachine = BooleanProperty(true)

  val warningLabel = new Label {
    graphic = ScalaFxUtils.newImageView(IconResource.WARNING)
    text = "Please execute MsAngel on the server to be able to browse these paths (contact your admin)."
    wrapText = true
    visible <== _guiNotOnServerMachine
  }

  /**
   * Read once at object initialization. "?" is shown when the cache has no entry or version for the tool.
   */
  val msConvertVersion = ConversionToolConfigCache.getByName(FileConversionTool.MSCONVERT).flatMap(_.toolVersion).getOrElse("?")
  val msConvertLabel = new Label(s"Full path to ProteoWizard MsConvert (version $msConvertVersion):")
  val msConvertField = new TextField {
    text = _localConfig.msconvertPath.getOrElse("")
  }
  val msConvertBrowse = new Button("Browse...") {
    disable <== _guiNotOnServerMachine
    onAction = handle { _browseFile(msConvertField) }
  }

  val msDataConverterVersion = ConversionToolConfigCache.getByName(FileConversionTool.MS_DATA_CONVERTER).flatMap(_.toolVersion).getOrElse("?")
  val msDataConverterLabel = new Label(s"Full path to AB SCIEX MS Data Converter (version $msDataConverterVersion):")
  val msDataConverterField = new TextField {
    text = _localConfig.msDataConverterPath.getOrElse("")
  }
  val msDataConverterBrowse = new Button("Browse...") {
    disable <== _guiNotOnServerMachine
    onAction = handle { _browseFile(msDataConverterField) }
  }

  val extractMSnVersion = ConversionToolConfigCache.getByName(FileConversionTool.EXTRACT_MSN).flatMap(_.toolVersion).getOrElse("?")
  val extractMsnLabel = new Label(s"Full path to Thermo ExtractMSn (version $extractMSnVersion):")
  val extractMsnField = new TextField {
    text = _localConfig.extractmsnPath.getOrElse("")
  }
  /**
   * This Browse button is not bound to _guiNotOnServerMachine; it is disabled unconditionally
   * further below instead.
   */
  val extractMsnBrowse = new Button("Browse...") {
    onAction = handle { _browseFile(extractMsnField) }
  }

  val raw2mzdbVersion = ConversionToolConfigCache.getByName(FileConversionTool.RAW2MZDB).flatMap(_.toolVersion).getOrElse("?")
  val raw2mzdbLabel = new Label(s"Full path to ProFI raw2mzDB (version $raw2mzdbVersion):")
  val raw2mzdbField = new TextField {
    text = _localConfig.raw2mzdbPath.getOrElse("")
  }
  val raw2mzdbBrowse = new Button("Browse...") {
    disable <== _guiNotOnServerMachine
    // Offers a raw2mzDB.exe filter ahead of the EXE filter that _browseFile appends, and passes 1
    // as the initial filter index.
    onAction = handle { _browseFile(raw2mzdbField, Array(new ExtensionFilter("raw2mzDB", "raw2mzDB.exe")), initialFilterPosition = 1) }
  }

  val mzdbAccessVersion = ConversionToolConfigCache.getByName(FileConversionTool.MZDB_ACCESS).flatMap(_.toolVersion).getOrElse("?")
  val mzdbAccessLabel = new Label(s"Full path to ProFI mzdb-access (version $mzdbAccessVersion):")
  val mzdbAccessField = new TextField {
    text = _localConfig.mzdbaccessPath.getOrElse("")
  }
  val mzdbAccessBrowse = new Button("Browse...") {
    disable <== _guiNotOnServerMachine
    onAction = handle { _browseFile(mzdbAccessField, Array(new ExtensionFilter("mzDBaccess", MzdbAccess.JAR_NAME)), initialFilterPosition = 1) }
  }
  val mzdbAccessArgsLabel = new Label("Java args for mzdb-access (comma-separated, no quotes):")
  val mzdbAccessArgsField = new TextField {
    // Stored args are joined with commas for display, so args -Xmx4g and -Xms1g show as
    // "-Xmx4g,-Xms1g"; _updatePathsInNewConfig splits them back on Apply.
    text = _localConfig.mzdbaccessJavaArgs.map(_.mkString(",")).getOrElse("")
  }

  // ExtractMSn setup is disabled
  Seq( extractMsnLabel, extractMsnField, extractMsnBrowse).foreach(_.disable = true)

  // interaction buttons
  val applyButton = new Button("Apply") {
    tooltip = new Tooltip {
      text = "Apply this tab changes."
    }
    onAction = handle {
      _onApplyPressed()
    }
  }
  val okButton = new Button("OK") {
    tooltip = new Tooltip {
      text = "Apply this tab changes then close setup dialog."
    }
    onAction = handle {
      // Apply runs synchronously first, so the changes are stored before the stage closes.
      _onApplyPressed()
      _parentStage.close()
    }
  }
  val cancelButton = new Button("Cancel") {
    onAction = handle {
      _parentStage.close()
    }
  }

  // behavior
  Seq(msConvertField, msDataConverterField, raw2mzdbField, extractMsnField, mzdbAccessField, mzdbAccessArgsField).foreach { f =>
    f.hgrow = Priority.Always
    // Releasing Enter in any field fires the Apply button, so Enter acts like clicking Apply.
    f.onKeyReleased = { ke: KeyEvent => ScalaFxUtils.fireIfEnterPressed(applyButton, ke) }
  }

  /**
   * Pushes the edited config to the server and cache only when at least one field differed, but
   * logs all six field values on every press, changed or not.
   */
  private def _onApplyPressed(): Unit = {
    // check paths and update server config cache with those changes
    val somePathUpdated = _updatePathsInNewConfig()
    // if some path changes
    if (somePathUpdated) MSAngelServerConfigCache.updateConfigOnServerAndCache(_localConfig)
    // log current paths
    logger.info("-- Conversion tools' paths --")
    logger.info("ProteoWizard MsConvert @ " + msConvertField.text())
    logger.info("AB Sciex MS Data Converter @ " + msDataConverterField.text())
    logger.info("Thermo ExtractMSn @ " + extractMsnField.text())
    logger.info("ProFI raw2mzDB @ " + raw2mzdbField.text())
    logger.info("ProFI mzdb-access @ " + mzdbAccessField.text())
    logger.info("ProFI mzdb-access java arguments: " + mzdbAccessArgsField.text())
    logger.info("------------------")
  }

  /**
   * Copies each field into _localConfig in place and returns true when any of the six values
   * differed from what was stored. Field text is wrapped as Some even when empty, so a path stored
   * as None, shown as an empty field, becomes Some("") on Apply and counts as a change.
   */
  private def _updatePathsInNewConfig(): Boolean = {
    var someUpdated = false
    val msConvertTextOpt = Option(msConvertField.text())
    val msDataConverterTextOpt = Option(msDataConverterField.text())
    val extractMsnTextOpt = Option(extractMsnField.text())
    val raw2mzdbTextOpt = Option(raw2mzdbField.text())
    val mzdbAccessTextOpt = Option(mzdbAccessField.text())
    // Splitting on commas does no quote handling: "-Xmx4g,-Xms1g" gives two elements, and an empty
    // field gives one empty element rather than an empty array.
    val mzdbAccessArgsOpt = Option(mzdbAccessArgsField.text().split(","))

    if (msConvertTextOpt != _localConfig.msconvertPath) {
      _localConfig.msconvertPath = msConvertTextOpt
      someUpdated = true
    }

    if (msDataConverterTextOpt != _localConfig.msDataConverterPath) {
      _localConfig.msDataConverterPath = msDataConverterTextOpt
      someUpdated = true
    }

    if (extractMsnTextOpt != _localConfig.extractmsnPath) {
      _localConfig.extractmsnPath = extractMsnTextOpt
      someUpdated = true
    }

    if (raw2mzdbTextOpt != _localConfig.raw2mzdbPath) {
      _localConfig.raw2mzdbPath = raw2mzdbTextOpt
      someUpdated = true
    }

    if (mzdbAccessTextOpt != _localConfig.mzdbaccessPath) {
      _localConfig.mzdbaccessPath = mzdbAccessTextOpt
      someUpdated = true
    }

    if (mzdbAccessArgsOpt != _localConfig.mzdbaccessJavaArgs) {
      _localConfig.mzdbaccessJavaArgs = mzdbAccessArgsOpt
      someUpdated = true
    }

    someUpdated
  }

  /**
   * Opens a chooser seeded with the field's current text; the caller's filters come first and an
   * EXE filter for *.exe and *.EXE is always appended last. Cancelling leaves the field unchanged
   * and only logs a warning; otherwise the first chosen file's absolute path replaces the field
   * text.
   */
  private def _browseFile(targetField: TextField, extensionFilters: Array[ExtensionFilter] = Array[ExtensionFilter](), initialFilterPosition: Int = 0): Unit = {
    val extFilters = extensionFilters ++ Array(new ExtensionFilter("EXE files", Seq("*.exe", "*.EXE")))
    val exeFileAsArray = ScalaFxUtils.browseFile(
      "Executable path",
      initialFileName = targetField.text(),
      extensionFilters = extFilters,
      initialExtensionFiltersIdx = initialFilterPosition
    )
    if(exeFileAsArray.isEmpty) logger.warn("No file selected.")
    else targetField.text = exeFileAsArray.head.getAbsolutePath
  }

  val buttons = new HBox() {
    hgrow = Priority.Always
    alignment = Pos.BaselineCenter
    children = Seq(
      applyButton,
      ScalaFxUtils.newHSpacer(width = 10),
      okButton,
      ScalaFxUtils.newHSpacer(width = 10),
      cancelButton
    )
  }

  //noinspection ConvertExpressionToSAM
  // build the tab
  val thisTab = new VBox() {
    margin =  Insets(15)
    spacing = 5
    // Each tool row pairs its field with its Browse button in an HBox; the mzdb-access args field
    // sits alone under its label, and the disabled ExtractMSn row comes last.
    children = Seq(
      warningLabel,
      ScalaFxUtils.newVSpacer(height = 10),
      msConvertLabel,
      new HBox() {
        spacing = 5
        children = Seq(msConvertField, msConvertBrowse)
      },
      ScalaFxUtils.newVSpacer(height = 10),
      msDataConverterLabel,
      new HBox() {
        spacing = 5
        children = Seq(msDataConverterField, msDataConverterBrowse)
      },
      ScalaFxUtils.newVSpacer(height = 10),
      raw2mzdbLabel,
      new HBox() {
        spacing = 5
        children = Seq(raw2mzdbField, raw2mzdbBrowse)
      },
      ScalaFxUtils.newVSpacer(height = 10),
      mzdbAccessLabel,
      new HBox() {
        spacing = 5
        children = Seq(mzdbAccessField, mzdbAccessBrowse)
      },
      mzdbAccessArgsLabel,
      mzdbAccessArgsField,
      ScalaFxUtils.newVSpacer(height = 10),
      extractMsnLabel,
      new HBox() {
        spacing = 5
        children = Seq(extractMsnField, extractMsnBrowse)
      },
      ScalaFxUtils.newVSpacer(height = 10),
      buttons
    )
  }

  /**
   * Records the stage that OK and Cancel close and returns the single tab; calling it again
   * rebinds the stage but returns the same VBox.
   */
  def apply(parentStage: Stage): VBox = {
    _parentStage = parentStage
    thisTab
  }

  /**
   * Shows a wait cursor, then refreshes the config cache asynchronously on the global execution
   * context. On success the form is refilled first. In both outcomes the on-server check and the
   * cursor reset are queued onto the JavaFX thread, since onComplete runs off it. A failure only
   * logs its message and leaves the current field values in place.
   */
  def onShowingBuildContent(): Unit = {
    GUI.stage.scene().setCursor(Cursor.WAIT)

    MSAngelServerConfigCache.updateCache().onComplete {
      case Failure(e) =>
        logger.warn(e.getMessage)

        Platform.runLater {
          _guiNotOnServerMachine.set(GUI.app.notOnServerMachine(spentTimeLimit = 30.seconds))
          GUI.stage.scene().setCursor(Cursor.DEFAULT)
        }

      case Success(config) =>
        _initTabAndCache(config)

        Platform.runLater {
          _guiNotOnServerMachine.set(GUI.app.notOnServerMachine(spentTimeLimit = 30.seconds))
          GUI.stage.scene().setCursor(Cursor.DEFAULT)
        }
    }
  }

  /**
   * Called from the future's callback, so _localConfig is replaced off the JavaFX thread while the
   * field updates are queued with runLater; being queued before the cursor-reset runnable, they
   * run first.
   */
  private def _initTabAndCache(config: MSAngelServerConfig): Unit = {
    _localConfig = config

    // update form values
    Platform.runLater {
        msConvertField.text = config.msconvertPath.getOrElse("")
        msDataConverterField.text = config.msDataConverterPath.getOrElse("")
        extractMsnField.text = config.extractmsnPath.getOrElse("")
        raw2mzdbField.text = config.raw2mzdbPath.getOrElse("")
        mzdbAccessField.text = config.mzdbaccessPath.getOrElse("")
        mzdbAccessArgsField.text = config.mzdbaccessJavaArgs.map(_.mkString(",")).getOrElse("")
    }
  }
}
