/*
 * Holds the workflow being edited as an ordered, observable list of operations, which the list
 * view shows and DataScheduleSubTab reads. File conversions are edited inline with three combo
 * boxes: Edit on a conversion loads it into them and remembers its index, and the next Add
 * conversion writes back to that index instead of appending. A Mascot identification is built from
 * the parameter set loaded in the Mascot tab. Proline imports and quantitations come from their
 * own windows. toWorkflow and loadWorkflow convert between the list and a Workflow, and Remove and
 * loadWorkflow both drop any pending conversion edit.
 */
package fr.quarevio.msangel.gui.component.task.workflow

import fr.quarevio.msangel.enums.{ExportFileFormat, InputFileFormat}
import fr.quarevio.msangel.gui.component.task.creation.MascotParamSubTab
import fr.quarevio.msangel.gui.dal.cache.{ConversionToolConfigCache, MsiSearchFormCache}
import fr.quarevio.msangel.gui.resource.IconResource
import fr.quarevio.msangel.om.SearchEngine
import fr.quarevio.msangel.om.workflow.{PeaklistSoftware, Workflow}
import fr.quarevio.msangel.om.workflow.operation._
import fr.quarevio.util.scalafx.{NavigableComboBox, ScalaFxUtils, ShowAlert}
import fr.quarevio.util.scalafx.implicits._

import scalafx.Includes._
import scalafx.collections.ObservableBuffer
import scalafx.scene.control.{Button, Label, ListCell, ListView}
import scalafx.scene.layout.{HBox, VBox}
import scalafx.util.StringConverter

/**
 * The workflow's operations in their order: each added, edited or removed.
 */
object WorkflowPanel {

  /**
   * The order here is the order of the workflow's operations.
   */
  val operations = ObservableBuffer[IWorkflowOperation]()

  val operationsList = new ListView[IWorkflowOperation](operations) {
    prefHeight = 150
    cellFactory = { _ =>
      new ListCell[IWorkflowOperation] {
        // Empty cells get null text, so a reused cell does not keep the text of its previous
        // operation.
        item.onChange { (_, _, op) => text = if (op == null) null else describe(op) }
      }
    }
  }

  /* the file conversion to add: input and output formats, and a tool that converts them */
  val inputFormatBox = new NavigableComboBox[InputFileFormat.InputFormat] {
    items = InputFileFormat.values.toSeq
    onAction = handle { _updateToolBox() }
  }
  val outputFormatBox = new NavigableComboBox[ExportFileFormat.ExportFormat] {
    items = ExportFileFormat.values.toSeq
    onAction = handle { _updateToolBox() }
  }
  val toolBox = new NavigableComboBox[ConversionToolConfig] {
    prefWidth = 250
    // Null is passed through so that an empty selection shows nothing.
    converter = StringConverter.toStringConverter[ConversionToolConfig](c => if (c == null) null else describe(c))
  }

  private def _updateToolBox(): Unit = {
    val (in, out) = (inputFormatBox.selectionModel().getSelectedItem, outputFormatBox.selectionModel().getSelectedItem)
    // The tools come from the cache for that pair of formats; with either format missing, the list
    // is empty. selectFirst picks nothing when the list is empty.
    toolBox.items = if (in == null || out == null) Seq() else ConversionToolConfigCache.getByFormats(in, out)
    toolBox.selectionModel().selectFirst()
  }

  /** The conversion being edited, put back at its index when added */
  private var _editedConversionIdx: Option[Int] = None

  /**
   * A tool without a version ends with a trailing space.
   */
  def describe(config: ConversionToolConfig): String = s"${config.tool} ${config.toolVersion.getOrElse("")}"

  def describe(op: IWorkflowOperation): String = op match {
    case c: FileConversion =>
      s"File conversion: ${c.inputFileFormat} -> ${c.outputFileFormat} with ${describe(c.config)}"
    case i: PeaklistIdentification =>
      // One phrase per search engine, joined with commas.
      i.searchEnginesWithFormIds.map { case (se, formIdOpt) => s"$se identification with ${MsiSearchFormCache.getMsiSearchFormAsString(formIdOpt)}" }.mkString(", ")
    case p: ProlineImport => s"Proline import (decoy strategy: ${p.decoyStrategy})"
    case q: Quantitation => s"Quantitation of dataset '${q.name}'"
  }

  private def _addConversion(): Unit = {
    val tool = toolBox.selectionModel().getSelectedItem
    if (tool == null) {
      ShowAlert.warning("File conversion", "Choose the input and output formats, and a tool that converts them.")
    } else {
      // Both formats are set here because a tool can only be listed once both are chosen.
      val conversion = FileConversion(tool, inputFormatBox.selectionModel().getSelectedItem, outputFormatBox.selectionModel().getSelectedItem)
      _editedConversionIdx match {
        // Replaces the edited conversion when an edit is pending, otherwise appends. The index is
        // then cleared, so the next add appends.
        case Some(idx) => operations(idx) = conversion
        case None => operations += conversion
      }
      _editedConversionIdx = None
    }
  }

  /** Refused while no saved parameter set is loaded in the Mascot tab */
  private def _newIdentification(): Option[PeaklistIdentification] = {
    // Only a set that has been loaded or saved carries a server id. A set that has neither leaves
    // this empty, and the warning is shown.
    val formIdOpt = MascotParamSubTab.loadedFormOpt.flatMap(_.getIdAsString())
    if (formIdOpt.isEmpty) ShowAlert.warning("Mascot identification", "Load or save a Mascot parameter set in the Search parameters tab first.")
    // The identification always uses Mascot with the loaded set's id.
    formIdOpt.map(formId => PeaklistIdentification(Seq(SearchEngine.MASCOT -> Some(formId))))
  }

  private def _addFromWindow[T <: IWorkflowOperation](window: IOperationConfigWindow[T], idxOpt: Option[Int] = None): Unit = {
    // The window is turned into its result by an implicit conversion. A null result adds or
    // replaces nothing.
    val newOperation: T = window
    if (newOperation != null) idxOpt match {
      case Some(idx) => operations(idx) = newOperation
      case None => operations += newOperation
    }
  }

  private def _editSelected(): Unit = {
    val idx = operationsList.selectionModel().getSelectedIndex
    // The index is -1 when nothing is selected, and then nothing happens.
    if (idx >= 0) operations(idx) match {
      case c: FileConversion =>
        inputFormatBox.selectionModel().select(c.inputFileFormat)
        outputFormatBox.selectionModel().select(c.outputFileFormat)
        _updateToolBox()
        // The tool is matched by name only, so the first tool of that name among the listed
        // versions is selected. With no match, the selection is cleared.
        toolBox.selectionModel().select(toolBox.items().find(_.tool == c.config.tool).orNull)
        _editedConversionIdx = Some(idx)
      // An identification is not edited in a window; it is rebuilt from the Mascot set that is
      // currently loaded, and stays unchanged if none is loaded.
      case _: PeaklistIdentification => _newIdentification().foreach(operations(idx) = _)
      case p: ProlineImport => _addFromWindow(NewProlineImportOperationWindow(p), Some(idx))
      case q: Quantitation => _addFromWindow(NewQuantitationOperationWindow(q), Some(idx))
    }
  }

  private def _iconButton(text: String, icon: IconResource.Value, action: => Unit) = new Button(text) {
    graphic = ScalaFxUtils.newImageView(icon)
    onAction = handle { action }
  }

  val panel = new VBox {
    spacing = 8
    children = Seq(
      operationsList,
      new HBox {
        spacing = 10
        children = Seq(
          _iconButton("Edit", IconResource.WORKFLOW_OPERATION_UPDATE, _editSelected()),
          _iconButton("Remove", IconResource.WORKFLOW_OPERATION_DELETE, {
            val idx = operationsList.selectionModel().getSelectedIndex
            // Removing an item shifts the indexes after it, so any pending conversion edit is
            // dropped.
            if (idx >= 0) operations.remove(idx)
            _editedConversionIdx = None
          })
        )
      },
      new HBox {
        spacing = 5
        children = Seq(new Label("Convert"), inputFormatBox, new Label("to"), outputFormatBox, new Label("with"), toolBox,
          _iconButton("Add conversion", IconResource.ADD, _addConversion()))
      },
      new HBox {
        spacing = 10
        children = Seq(
          _iconButton("Add Mascot identification", IconResource.ADD, _newIdentification().foreach(operations += _)),
          _iconButton("Add Proline import...", IconResource.ADD, _addFromWindow(NewProlineImportOperationWindow())),
          _iconButton("Add quantitation...", IconResource.ADD, _addFromWindow(NewQuantitationOperationWindow()))
        )
      }
    )
  }

  def apply(): VBox = panel

  def toWorkflow(): Workflow = Workflow(operations.toList)

  /** Checks each conversion's tool version against the latest */
  def loadWorkflow(workflow: Workflow): Unit = {
    // Replaces every operation in the list.
    operations.setAll(workflow.operations: _*)
    _editedConversionIdx = None
    // Each conversion's tool version is compared against the latest known one, and the results are
    // not kept.
    workflow.operations.collect { case c: FileConversion => ConversionToolConfigCache.compareVersion(c) }
  }

  /** The peaklist software of the workflow's last conversion that has one */
  def getConvToolPeaklistSoft(): Option[PeaklistSoftware] =
    // Takes the last conversion that has a peaklist software. For conversions A with software x
    // followed by B with none, the result is x.
    operations.collect { case c: FileConversion => c.config.peaklistSoftware }.flatten.lastOption
}
