/*
 * Builds the Mascot parameter form from the server's lists each time apply is called, with one
 * combo box per parameter that offers a choice. The boxes and the last loaded or saved parameter
 * set are kept as object state. checkForm, toParamMap, toForm and the workflow panel all read that
 * state, so apply has to run first: before it, there are no boxes and the parameter map is empty.
 * Saving goes through MsiSearchFormSaver asynchronously, and the loaded set and its label are
 * updated on the FX thread when the server returns the saved set.
 */
package fr.quarevio.msangel.gui.component.task.creation

import com.typesafe.scalalogging.LazyLogging
import fr.quarevio.msangel.gui.component.task.dal.LoadSearchFormDialog
import fr.quarevio.msangel.gui.dal.MsiSearchFormSaver
import fr.quarevio.msangel.gui.dal.cache.MSAngelConfigCache
import fr.quarevio.msangel.gui.searchengine.mascot.MascotServerConnection
import fr.quarevio.msangel.om.SearchEngine
import fr.quarevio.msangel.om.msi.MsiSearchForm
import fr.quarevio.util.scala.CheckResult
import fr.quarevio.util.scalafx.{BoldLabel, NavigableComboBox, ShowAlert}
import fr.quarevio.util.scalafx.implicits._
import play.api.libs.json.{JsObject, JsString, Json}

import scala.concurrent.ExecutionContext.Implicits.global
import scalafx.Includes._
import scalafx.application.Platform
import scalafx.geometry.Insets
import scalafx.scene.control.{Button, Label, TextInputDialog}
import scalafx.scene.layout.{GridPane, HBox, VBox}

/**
 * The Mascot parameters: one choice per parameter that the Mascot server gives, and the saved
 * parameter sets.
 */
object MascotParamSubTab extends IParamSubTab with LazyLogging {

  /** The OPTIONS line whose values are the choices of report number */
  private val REPORT_NUMBER = "ReportNumberChoices"

  /**
   * Pairs of parameter name and box, sorted by name and replaced on every apply.
   */
  private var _paramBoxes: Seq[(String, NavigableComboBox[String])] = Seq()
  /**
   * Set only through _setLoadedForm, so the label below always matches it.
   */
  private var _loadedFormOpt: Option[MsiSearchForm] = None
  private val _loadedFormLabel = new Label

  /** The saved parameter set that the form was last loaded from or saved to */
  def loadedFormOpt: Option[MsiSearchForm] = _loadedFormOpt

  def apply(): VBox = {
    val params = MascotServerConnection(MSAngelConfigCache.mascotUrl).getMascotParams()
    // the blocks with values, and the report number among the options
    _paramBoxes = params.toSeq.filter { case (name, values) => values.nonEmpty && (values.length > 1 || name == REPORT_NUMBER) }
      .sortBy(_._1).map { case (name, values) => name -> new NavigableComboBox[String] { items = values; prefWidth = 300 } }
    // resetForm clears the loaded set, so it is saved first and then loaded into the new boxes,
    // which keeps the chosen set across rebuilds.
    val loadedFormOpt = _loadedFormOpt
    resetForm()
    loadedFormOpt.foreach(loadForm)
    new VBox {
      padding = Insets(15)
      spacing = 15
      children = Seq(
        new BoldLabel("Mascot search parameters"),
        _loadedFormLabel,
        new GridPane {
          hgap = 10
          vgap = 8
          for (((name, box), row) <- _paramBoxes.zipWithIndex) {
            // The report-number line is shown under the shorter label REPORT.
            add(new Label(if (name == REPORT_NUMBER) "REPORT :" else s"$name :"), 0, row)
            add(box, 1, row)
          }
        },
        new HBox {
          spacing = 10
          children = Seq(
            new Button("Load...") { onAction = handle { LoadSearchFormDialog(SearchEngine.MASCOT) } },
            new Button("Save") { onAction = handle { saveForm(_loadedFormOpt) } },
            new Button("Save as...") { onAction = handle { saveForm(None) } },
            new Button("Reset") { onAction = handle { resetForm() } }
          )
        }
      )
    }
  }

  /** The loaded set's id while the form differs from it */
  def getModifiedTemplateId(): Option[String] = _loadedFormOpt.filter(_.params != toParamMap()).flatMap(_.getIdAsString())

  override def checkForm(): CheckResult = {
    val checkResult = new CheckResult()
    // Only boxes with no selection are reported, one line per parameter name.
    for ((name, box) <- _paramBoxes if box.selectionModel().isEmpty) checkResult.addError(s"- $name")
    checkResult
  }

  override def toParamMap(): JsObject =
    // A box with no selection contributes an empty string, so every shown parameter is present in
    // the map.
    JsObject(_paramBoxes.map { case (name, box) => name -> JsString(Option(box.selectionModel().getSelectedItem).getOrElse("")) })

  override def toForm(): MsiSearchForm = MsiSearchForm(
    name = _loadedFormOpt.flatMap(_.name),
    ownerMongoId = Option(DataScheduleSubTab.getSelectedOwner()).map(_.mongoId),
    searchEngine = SearchEngine.MASCOT,
    params = toParamMap()
  )

  /** Back to the first value of each parameter, with no set loaded */
  override def resetForm(): Unit = {
    // Each box selects its first value; an empty box stays without a selection.
    _paramBoxes.foreach(_._2.selectionModel().selectFirst())
    _setLoadedForm(None)
  }

  override def saveForm(templateOpt: Option[MsiSearchForm]): Unit = {
    // There are three outcomes: with a template, the current form is saved over it under the
    // template's name; without one and without an owner, only a warning is shown; otherwise the
    // user is asked for a name, and cancelling saves nothing.
    val formOpt = if (templateOpt.isDefined) {
      Some(toForm())
    } else if (DataScheduleSubTab.getSelectedOwner() == null) {
      ShowAlert.warning("Save parameters", "Choose the owner of the new parameter set in the New task tab first.")
      None
    } else {
      val nameDialog = new TextInputDialog { title = "Save parameters as"; headerText = "Name of the new parameter set:" }
      nameDialog.showAndWait().map(name => toForm().copy(name = Some(name.toString)))
    }
    for (form <- formOpt) {
      // The callback runs on the global execution context, so the label update is passed to
      // Platform.runLater.
      MsiSearchFormSaver.save(form, templateOpt).onSuccess {
        case Some(savedForm) => Platform.runLater(_setLoadedForm(Some(savedForm)))
        case None => MsiSearchFormSaver.showSaveFormErrorPopup()
      }
    }
  }

  override def loadForm(sf: MsiSearchForm): Unit = {
    // A parameter that is missing from the set, or is not a string, leaves its box unchanged.
    for ((name, box) <- _paramBoxes) (sf.params \ name).asOpt[String].foreach(box.selectionModel().select(_))
    _setLoadedForm(Some(sf))
  }

  private def _setLoadedForm(formOpt: Option[MsiSearchForm]): Unit = {
    _loadedFormOpt = formOpt
    // A set without a name shows as "none loaded".
    _loadedFormLabel.text = "Parameter set: " + formOpt.flatMap(_.name).getOrElse("none loaded")
  }
}

object MascotParamLoader {
  /**
   * Loads a saved parameter set into the Mascot form.
   */
  def load(sf: MsiSearchForm): Unit = MascotParamSubTab.loadForm(sf)
}

/** The OMSSA parameters, whose tab stays disabled */
object OmssaParamSubTab {
  /**
   * Only a placeholder label is shown.
   */
  def apply(): Label = new Label("OMSSA parameters are not available yet.")
}
