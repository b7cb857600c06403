/*
 * Builds and runs the form that configures a ProlineImport workflow operation. The constructor
 * refreshes three caches, fills combo boxes from them, preselects a peaklist software and lays out
 * the labelled inputs. A listener on the decoy strategy enables the protein match decoy rule
 * inputs only for CONCATENATED. checkForm validates the selections, createOperation turns the form
 * state into a ProlineImport, and _loadOperation pushes an existing operation back into the same
 * controls. _content reads vboxes and otherNodes, which stay null until their definitions run, so
 * initContent is placed after them.
 */
package fr.quarevio.msangel.gui.component.task.workflow

import fr.quarevio.msangel.gui.BoundedStage
import fr.quarevio.msangel.gui.dal.cache.{InstrumentConfigCache, PeaklistSoftwareCache, ProtMatchDecoyRuleCache}
import fr.quarevio.msangel.om.workflow.operation.ProlineImport
import fr.quarevio.msangel.om.workflow.{DefaultPeaklistSoftware, PeaklistSoftware}
import fr.quarevio.msangel.om.{DecoyStrategy, ProlineDataFileFormat}
import fr.quarevio.util.scala.CheckResult
import fr.quarevio.util.scalafx.NavigableComboBox
import fr.quarevio.util.scalafx.NumericTextField
import fr.quarevio.util.scalafx.TitledBorderPane
import fr.quarevio.util.scalafx.implicits._

import scala.collection.mutable
import scalafx.Includes._
import scalafx.geometry.Insets
import scalafx.scene.Node
import scalafx.scene.control.{CheckBox, Control, Label}
import scalafx.scene.layout.VBox

class ProlineImportConfigWindow extends BoundedStage with IOperationConfigWindow[ProlineImport] {

  title = "New Proline Import Operation"
  height = 845

  /* Get existing PeaklistSoftware and InstrumentConfig */
  PeaklistSoftwareCache.updateAllObjectsNow()
  // These refreshes run in the constructor before any combo box below reads its items from the
  // caches, so the lists reflect the current state.
  InstrumentConfigCache.updateAllObjectsNow()
  ProtMatchDecoyRuleCache.updateAllObjectsNow()

  /* PeaklistSoftware components */
  val pkSoftwareLabel = new Label("Peaklist software :")

  val pkSoftwareBox = new NavigableComboBox[PeaklistSoftware]() {
    // The cache returns name-sorted pairs, and only the second element of each pair becomes a
    // combo box item.
    items = PeaklistSoftwareCache.getSoftwareListSortedByName().map(_._2)
  }

  // Pre-select PeaklistSoftware if available
  val convToolPkSoftOpt = WorkflowPanel.getConvToolPeaklistSoft()
  // With no peaklist software from the conversion tool, the entry matching PROLINE_1_0 is chosen.
  // Otherwise the first entry that the tool's software matches is chosen. If no entry fits, the
  // box starts with no selection.
  if (convToolPkSoftOpt.isEmpty) {
    // Select Proline 1.0 PeaklistSoftware
    val proline10BoxItemOpt = pkSoftwareBox.items().find(_.matches(DefaultPeaklistSoftware.PROLINE_1_0))
    if (proline10BoxItemOpt.isDefined) {
      // The index of the found item is looked up so the selection model can select that position.
      val proline10BoxIdx = pkSoftwareBox.items().indexOf(proline10BoxItemOpt.get)
      pkSoftwareBox.selectionModel().select(proline10BoxIdx)
    }
  } else {
    val convToolPkSoft = convToolPkSoftOpt.get
    val importPkSoftOpt = pkSoftwareBox.items().find(convToolPkSoft.matches(_))
    if (importPkSoftOpt.isDefined) {
      pkSoftwareBox.selectionModel().select(importPkSoftOpt.get)
    }
  }

  /* InstrumentConfig components */
  val instruConfigLabel = new Label("Instrument configuration :")

  val instruConfigBox = new NavigableComboBox[fr.quarevio.msangel.gui.om.InstrumentConfig]() {
    items = InstrumentConfigCache.getInstrumentConfigsSortedByName().map(_._2)
  }

  /* DecoyStrategy components */
  val decoyStrategyLabel = new Label("Decoy strategy :")

  val decoyStrategyBox = new NavigableComboBox[DecoyStrategy.Value]() {
    items = DecoyStrategy.values.toList
  }

  /* _isDecoyStrategyConcatenated() could not be called as selected item is null */
  val protMatchDecoyRuleLabel = new Label("Protein Match Decoy Rule :") {
    disable = true
  }
  val protMatchDecoyRuleBox = new NavigableComboBox[fr.quarevio.msangel.gui.om.ProtMatchDecoyRule]() {
    items = ProtMatchDecoyRuleCache.getRuleListSortedByName().map(_._2)
    // Stays disabled until the decoy strategy listener below sees CONCATENATED.
    disable = true
  }

  val ionScoreCutoffLabel = new Label("Ion score cut-off :")
  val ionScoreCutoffBox = new NumericTextField()
  val subsetThresholdLabel = new Label("Subset threshold :")
  val subsetThresholdBox = new NumericTextField()

  val autoFileAssocCheckBox = new CheckBox("Automatically associate raw and result files") {
    selected = true
  }

  // Binds each input's preferred width to the window width, so all six stretch together when the
  // window is resized.
  Seq[Control](
    this.pkSoftwareBox,
    this.instruConfigBox,
    this.decoyStrategyBox,
    this.protMatchDecoyRuleBox,
    this.ionScoreCutoffBox,
    this.subsetThresholdBox
  ).foreach(_.prefWidth <== this.paramWindow.width)

  val decoyParams = new TitledBorderPane("Decoy parameters", new VBox() {
    spacing = 8
    children = Seq(
      new VBox() { children = Seq(decoyStrategyLabel, decoyStrategyBox) },
      new VBox() { children = Seq(protMatchDecoyRuleLabel, protMatchDecoyRuleBox) }
    )
  }) {
    margin = Insets(15, 0, 8, 0)
  }

  val mascotParserParams = new VBox() {
    spacing = 8
    children = Seq(
      new VBox() { children = Seq(ionScoreCutoffLabel, ionScoreCutoffBox) },
      new VBox() { children = Seq(subsetThresholdLabel, subsetThresholdBox) }
    )
  }
  val parserParams = new TitledBorderPane("Parser parameters",
    new VBox() {
      spacing = 10
      children = mascotParserParams
    }) {
    margin = Insets(8, 0, 8, 0)
  }

  val vboxes = Seq(
    new VBox() {
      children = Seq(pkSoftwareLabel, pkSoftwareBox)
    },
    new VBox() {
      children = Seq(instruConfigLabel, instruConfigBox)
    }
  )

  val otherNodes: Seq[Node] = Seq(decoyParams, parserParams, autoFileAssocCheckBox)

  // Spacing of 5 applies inside each label and box pair, while _content separates the items by 8.
  vboxes.foreach(_.spacing = 5)

  override protected def _title: String = "Result files registration"

  override protected def _content: VBox = _buildDefaultContent(vboxes ++ otherNodes, itemsSpacing = 8)

  initContent()

  // Selecting CONCATENATED enables the rule label and box. Selecting any other strategy, or
  // clearing the selection to null, disables them again.
  decoyStrategyBox.selectionModel().selectedItem.onChange {
    (_, _, newSelection) => {
      val isStrategyConcatenated = newSelection == DecoyStrategy.CONCATENATED
      protMatchDecoyRuleLabel.disable = !isStrategyConcatenated
      protMatchDecoyRuleBox.disable = !isStrategyConcatenated
    }
  }

  /**
   * Returns false when nothing is selected, because null never equals CONCATENATED.
   */
  private def _isDecoyStrategyConcatenated(): Boolean = this.decoyStrategyBox.selectionModel().selectedItem() == DecoyStrategy.CONCATENATED

  /**
   * Each empty required selection sends its label and the shared result to
   * _updateLabelAndCheckResult. A rule is required only when the strategy is CONCATENATED. The two
   * numeric fields are not checked here. A failed FollowUpConfigPanel check also marks the result
   * as failed.
   */
  override protected def checkForm(): CheckResult = {
    val checkResult = new CheckResult()
    if (this.pkSoftwareBox.selectionModel().selectedItem() == null) _updateLabelAndCheckResult(this.pkSoftwareLabel, checkResult)
    if (this.instruConfigBox.selectionModel().selectedItem() == null) _updateLabelAndCheckResult(this.instruConfigLabel, checkResult)
    if (this.decoyStrategyBox.selectionModel().selectedItem() == null) _updateLabelAndCheckResult(this.decoyStrategyLabel, checkResult)
    if (_isDecoyStrategyConcatenated() && this.protMatchDecoyRuleBox.selectionModel().selectedItem() == null ) _updateLabelAndCheckResult(this.protMatchDecoyRuleLabel, checkResult)
    // FIXME: check other fields

    if(!FollowUpConfigPanel.check()){
      checkResult.setFailure()
    }

    checkResult
  }

  override protected def createOperation(): ProlineImport = {

    // A rule id is kept only when the strategy is CONCATENATED and a rule is selected. Every other
    // case gives None, even if the box still holds an earlier selection.
    val protMatchDecoyRuleIdOpt = if (!_isDecoyStrategyConcatenated()) {
      None
    } else {
      protMatchDecoyRuleBox.selectionModel().getSelectedItem() match {
        case null => None
        case rule => Some(rule.id)
      }
    }

    // Only non-empty field texts are stored. For example, a cut-off of "20" with an empty
    // threshold gives a map holding just ion.score.cutoff -> 20. _loadOperation reads these same
    // two keys back.
    val importerProps = new mutable.HashMap[String, String]()

    // add the ion score cutoff
    val (ionScoreCutoff, subsetThreshold) =
      (ionScoreCutoffBox.text(), subsetThresholdBox.text())

    if (!ionScoreCutoff.isEmpty) {
      importerProps += ("ion.score.cutoff" -> ionScoreCutoff)
    }

    // add the subset threshold
    if (!subsetThreshold.isEmpty) {
      importerProps += ("subset.threshold" -> subsetThreshold)
    }

    // FIXME: choose the appropriate data file format or add a parameter
    newOperation = ProlineImport(
      instrumentConfigId = instruConfigBox.selectionModel().selectedItem().id,
      peaklistSoftwareId = pkSoftwareBox.selectionModel().selectedItem().id.get,
      decoyStrategy = decoyStrategyBox.selectionModel().getSelectedItem(),
      dataFileFormat = ProlineDataFileFormat.MASCOT,
      protMatchDecoyRuleId = protMatchDecoyRuleIdOpt,
      importerProperties = importerProps,
      autoMapRawFiles =  autoFileAssocCheckBox.selected(),
      emailNotification = FollowUpConfigPanel.getEMailNotification(),
      cmdLineExecution = FollowUpConfigPanel.getCmdLineExecution(),
      webServiceCall = FollowUpConfigPanel.getWebServiceCall()
    )
    // The selected instrument config and peaklist software are read without null or None handling,
    // so this relies on checkForm having passed first.
    newOperation
  }

  override protected def _loadOperation(operation: ProlineImport): Unit = {
    // When an id is not in the cache, null is passed to the selection model instead of a cached
    // object.
    this.pkSoftwareBox.selectionModel().select(PeaklistSoftwareCache.getCachedObject(operation.peaklistSoftwareId).getOrElse(null))
    this.instruConfigBox.selectionModel().select(InstrumentConfigCache.getCachedObject(operation.instrumentConfigId).getOrElse(null))
    this.decoyStrategyBox.selectionModel().select(operation.decoyStrategy)
    // The enabled state is set here as well as by the listener, which fires only when the selected
    // strategy actually changes.
    if (!_isDecoyStrategyConcatenated()) {
      this.protMatchDecoyRuleBox.disable = true
    } else {
      this.protMatchDecoyRuleBox.disable = false
      // flatten drops both a missing id and an id the cache does not hold, and either case becomes
      // null.
      val protMatchDecoyRuleValue = operation
        .protMatchDecoyRuleId
        .map(ProtMatchDecoyRuleCache.getCachedObject(_))
        .flatten
        .getOrElse(null)
      protMatchDecoyRuleBox.selectionModel().select(protMatchDecoyRuleValue)
    }
    val ionScoreCutoffOpt = operation.importerProperties.get("ion.score.cutoff")
    // A missing key writes an empty string, so a reused window does not keep an earlier
    // operation's value.
    if (ionScoreCutoffOpt.isEmpty) ionScoreCutoffBox.setValue("") else ionScoreCutoffBox.setValue(ionScoreCutoffOpt.get)

    val subsetThresholdOpt = operation.importerProperties.get("subset.threshold")
    if (subsetThresholdOpt.isEmpty) subsetThresholdBox.setValue("") else subsetThresholdBox.setValue(subsetThresholdOpt.get)

    // Unlike the selections above, the check box is always overwritten by the stored flag.
    this.autoFileAssocCheckBox.selected() = operation.autoMapRawFiles
  }
}

/**
 * The factory for new ProlineImport windows, where each _buildWindow call creates a fresh window
 * and so refreshes the caches again.
 */
object NewProlineImportOperationWindow extends INewOperationWindow[ProlineImport] {
  protected def _buildWindow() = new ProlineImportConfigWindow()
}
