/*
 * A dialog collects a dataset name and a quantitation type and turns them into a Quantitation
 * operation. checkForm flags each missing value by passing its label to
 * _updateLabelAndCheckResult. createOperation stores the result in newOperation before returning
 * it, and _loadOperation refills the form from an existing operation. The companion object builds
 * a fresh window for each new operation.
 */
package fr.quarevio.msangel.gui.component.task.workflow

import fr.quarevio.msangel.gui.BoundedStage
import fr.quarevio.msangel.gui.resource.IconResource
import fr.quarevio.msangel.om.workflow.operation.Quantitation
import fr.quarevio.util.StringUtils
import fr.quarevio.util.scala.CheckResult
import fr.quarevio.util.scalafx.{NavigableComboBox, ScalaFxUtils}
import play.api.libs.json.Json
import scalafx.Includes._
import scalafx.scene.control.{ContentDisplay, Label, TextField, Tooltip}
import scalafx.scene.layout.VBox
import fr.quarevio.util.scalafx.implicits._

class QuantitationConfigWindow() extends BoundedStage with IOperationConfigWindow[Quantitation] {
  
  title = "New Proline Quantitation"

  protected def _title: String = "Default validation and quantitation"

  val dsNameLabel = new Label("Dataset name:") {
    graphic = ScalaFxUtils.newImageView(IconResource.HELP)
    contentDisplay = ContentDisplay.Right
    tooltip = Tooltip("This will be the name of both the identification dataset and the quantitation.")
  }
  val dsNameField = new TextField()
  
  val LFQ = "Label free"
  val IBQ = "Isobaric labelling"
  
  val quantTypeLabel = new Label("Quantitation type:")
  val quantTypeBox = new NavigableComboBox[String] {
    items = Seq[String](LFQ, IBQ)
    selectionModel().selectFirst()
    // Because the first item is preselected, the null check in checkForm passes by default, and
    // disabling the box keeps the user from changing it.
    disable = true
  }
  
  // Make the fields as wide as the window
  Seq(dsNameField, quantTypeBox).foreach(_.prefWidth <== paramWindow.width)
  
  val vboxes = {
    Seq(
      new VBox {
        children = Seq(dsNameLabel, dsNameField)
      },
      new VBox {
        children = Seq(quantTypeLabel, quantTypeBox)
      }
    )
  }
  vboxes.foreach(_.spacing = 5)

  // Runs after vboxes is assigned, because _content reads vboxes and a val is still null until its
  // initializer has run.
  initContent()
  
  protected def checkForm(): CheckResult = {
    val checkResult: CheckResult = new CheckResult()
    
    // Both checks run independently, so an empty name and a missing type are both recorded in one
    // pass.
    if (StringUtils.isEmpty(dsNameField.text())) {
      _updateLabelAndCheckResult(dsNameLabel, checkResult)
    }
    if (quantTypeBox.selectionModel().selectedItem() == null) {
      _updateLabelAndCheckResult(quantTypeLabel, checkResult)
    }
      
    checkResult
  }
  
  protected def createOperation(): Quantitation = {
    // Only the name comes from the form, and parameters start as an empty JSON object.
    newOperation = new Quantitation(name = dsNameField.text(), parameters = Json.obj())
    newOperation
  }

  override protected def _content: VBox = _buildDefaultContent(vboxes)

  override protected def _loadOperation(operation: Quantitation): Unit = {
    dsNameField.text = operation.name
  }
  
}

object NewQuantitationOperationWindow extends INewOperationWindow[Quantitation] {
  
  protected def _buildWindow() = new QuantitationConfigWindow()
  
}
