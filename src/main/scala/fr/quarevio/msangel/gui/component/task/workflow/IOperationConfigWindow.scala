/*
 * Builds modal dialogs that configure one workflow operation. Each dialog embeds one shared panel
 * of follow-up actions: email, command line and web service call. An implementing window supplies
 * the title, content, form check and operation factory, and lays itself out with initContent.
 * INewOperationWindow builds the window, can load an existing operation into it, and blocks in
 * showAndWait. On OK, both the window's check and the shared panel's check run, and only when both
 * pass is an operation created and given the follow-ups read from the panel. FollowUpConfigPanel
 * is a single object, so its control values carry from one window to the next unless
 * loadOperationFollowUps overwrites them.
 */
package fr.quarevio.msangel.gui.component.task.workflow

import scalafx.Includes._
import scalafx.event.ActionEvent
import scalafx.geometry.{Insets, Pos}
import scalafx.scene.layout.{GridPane, HBox, Priority, StackPane, VBox}
import scalafx.scene.Node
import scalafx.scene.control._
import scalafx.scene.paint.Color
import scalafx.stage.Modality
import fr.quarevio.msangel.gui.BoundedStage
import fr.quarevio.util.scala.CheckResult
import fr.quarevio.util.scalafx.ScalaFxUtils._
import fr.quarevio.util.scalafx.{ BoldLabel, NavigableComboBox }
import fr.quarevio.util.scalafx.implicits._
import fr.quarevio.msangel.om.workflow.operation._

trait IOperationConfigWindow[T <: IWorkflowOperation] extends BoundedStage {

  /**
   * Holds the type's default (null) until OK succeeds, unless an implementing class assigns it, so
   * a caller reading it after showAndWait gets null when the window was cancelled or closed.
   */
  var newOperation: T = _

  val cancelButton = new Button("Cancel") {
    id = "cancelButton"
    cancelButton = true
    onAction = { event: ActionEvent =>
      paramWindow.close()
    }
  }

  /**
   * Inside the anonymous Button bodies, `this` is the button, so the handlers close the window
   * through this alias.
   */
  protected val paramWindow: IOperationConfigWindow[T] = this

  protected def _title: String

  protected def _content: Node

  private val followUpConfigPanel = new VBox()

  /**
   * Lazy so that _title and _content are not called during trait initialisation, before the
   * implementing class's fields exist; the first read happens in initContent.
   */
  lazy val paramsPanel = {
    val panel = new VBox {
      spacing = 20
      children = Seq(
        new BoldLabel(_title),
        _content)
    }
    panel.delegate.getStyleClass().add("operation-params")
    panel
  }

  val okButton = new Button("OK") {
    id = "okButton"
    defaultButton = true
    onAction = { event: ActionEvent =>
      val check = checkForm()
      // checkForm runs first and the panel check is on the left of &&, so both always run and both
      // sets of error labels refresh on every click.
      var everythingIsAwesome = FollowUpConfigPanel.check() && check.success

      if (everythingIsAwesome) {
        // Follow-ups are attached after createOperation; each getter returns None for an unchecked
        // box, so unticking a section drops it from the new operation.
        newOperation = createOperation()
        newOperation.webServiceCall = FollowUpConfigPanel.getWebServiceCall()
        newOperation.cmdLineExecution = FollowUpConfigPanel.getCmdLineExecution()
        newOperation.emailNotification = FollowUpConfigPanel.getEMailNotification()

        // The window only closes on success; a failed check leaves it open with its labels marked
        // red.
        paramWindow.close()
      }
    }
  }

  val buttons = new HBox {
    spacing = 25
    children = Seq(okButton, cancelButton)
    alignment = Pos.BottomCenter
  }

  protected def _loadOperation(operation: T): Unit
  protected def checkForm(): CheckResult
  /** Marks the label red and fails the check */
  protected def _updateLabelAndCheckResult(label: Label, checkResult: CheckResult, inError: Boolean = false): Unit = {
    label.textFill = Color.Red
    checkResult.setFailure()
  }
  protected def createOperation(): T

  /**
   * Lays out the window; implementing classes call it once their own fields exist, since reading
   * paramsPanel builds it, calling _title and _content.
   */
  protected def initContent(): Unit = {
    // This rebinds the shared panel's disable state to this window's parameters panel. It overrides
    // the initial disable = true, and a later window replaces the binding.
    FollowUpConfigPanel.followUpsVBox.disable <== paramsPanel.disabled

    // The follow-ups VBox is one node, and a JavaFX node has a single parent, so adding it here
    // moves it out of any earlier window.
    followUpConfigPanel.children.add(FollowUpConfigPanel())

    // The modality blocks the other application windows while this one is shown, and the
    // showAndWait calls in INewOperationWindow wait for it to close.
    initModality(Modality.ApplicationModal)
    setRootContent(new ConfigWindowLayout, maximizeIfNoPrevious = false)
  }

  /**
   * Insets give 10 above and below, 20 on the left and none on the right.
   */
  protected def _buildDefaultContent(items: Seq[Node], itemsSpacing: Int = 10): VBox = new VBox {
    padding = Insets(10, 0, 10, 20)
    spacing = itemsSpacing
    alignment = Pos.TopLeft
    children = items
  }

  /** Whole window layout: parameters, follow-up events and buttons */
  class ConfigWindowLayout extends VBox() {

    hgrow = Priority.Always
    vgrow = Priority.Always

    padding = Insets(15)
    spacing = 10
    minWidth = 520

    children = Seq(
      paramsPanel,
      newVSpacer(),
      followUpConfigPanel,
      newVSpacer(),
      buttons
    )
  }

  /**
   * Fills the window-specific fields first, then sets the shared follow-up controls from the same
   * operation.
   */
  def loadOperation(operation: T): T = {
    _loadOperation(operation)
    FollowUpConfigPanel.loadOperationFollowUps(operation)
    newOperation
  }
}

trait INewOperationWindow[T <: IWorkflowOperation] {

  /**
   * Returns only after the window closes; the caller then reads newOperation from the returned
   * window.
   */
  def apply(): IOperationConfigWindow[T] = {
    val window = _buildWindow()
    window.showAndWait()
    window
  }

  def apply(operation: T): IOperationConfigWindow[T] = {
    val window = _buildWindow()
    // Loading happens before showAndWait, so the window opens already filled in.
    window.loadOperation(operation)
    window.showAndWait()
    window
  }

  protected def _buildWindow(): IOperationConfigWindow[T]

}

object FollowUpConfigPanel {

  def apply() = followUpsVBox

  /**
   * Each section resets its label to the plain black text when it is valid or unticked, so an
   * earlier error message does not stay. Example: web service ticked, URL "x", no method chosen,
   * so the box text stays black, the method label turns red, and the result is false.
   */
  def check(): Boolean = {
    var everythingIsAwesome = true
    if (emailNotifBox.isSelected) {
      if (emailNotifField.textIsEMail) {
        emailNotifBox.text = "Mail notification at :"
        emailNotifBox.textFill = Color.Black
      } else {
        emailNotifBox.text = "Mail notification at : (invalid email adress)"
        emailNotifBox.textFill = Color.Red
        everythingIsAwesome = false
      }
    } else {
      emailNotifBox.text = "Mail notification at :"
      emailNotifBox.textFill = Color.Black
    }

    if (cmdLineBox.isSelected) {
      if (cmdLineField.text.value.isEmpty) {
        cmdLineBox.text = "Execute command line : (empty command line)"
        cmdLineBox.textFill = Color.Red
        everythingIsAwesome = false
      } else {
        cmdLineBox.text = "Execute command line :"
        cmdLineBox.textFill = Color.Black
      }
    } else {
      cmdLineBox.text = "Execute command line :"
      cmdLineBox.textFill = Color.Black
    }

    if (callWsBox.isSelected) {
      if (callWsUrlField.text.value.isEmpty) {
        callWsBox.text = "Call Web service at : (empty URL)"
        callWsBox.textFill = Color.Red
        everythingIsAwesome = false
      } else {
        callWsBox.text = "Call Web service at :"
        callWsBox.textFill = Color.Black
      }
      if (callWsMethodBox.selectionModel.value.selectedItem.value != null) {
        callWsMethodLabel.textFill = Color.Black
      } else {
        callWsMethodLabel.textFill = Color.Red
        everythingIsAwesome = false
      }
    } else {
      callWsBox.text = "Call Web service at :"
      callWsBox.textFill = Color.Black
    }

    everythingIsAwesome
  }

  def getEMailNotification(): Option[EMailNotification] = {
    if (emailNotifBox.isSelected) {
      Some(new EMailNotification(emailAdress = emailNotifField))
    } else {
      None
    }
  }

  def getCmdLineExecution(): Option[CmdLineExecution] = {
    if (cmdLineBox.isSelected) {
      Some(new CmdLineExecution(cmdLine = cmdLineField))
    } else {
      None
    }
  }

  def getWebServiceCall(): Option[WebServiceCall] = {
    if (callWsBox.isSelected) {
      // An empty body becomes None: "" gives None, "a=1" gives Some("a=1").
      val bodyText = callWsBodyArea.text.value
      Some(new WebServiceCall(url = callWsUrlField.text.value, httpMethod = callWsMethodBox.selectionModel.value.getSelectedItem(), body = (if (bodyText.isEmpty()) None else Some(bodyText))))
    } else {
      None
    }
  }

  def loadOperationFollowUps(op: IWorkflowOperation): Unit = {
    // A missing follow-up only unticks its box; the field keeps whatever text it had, disabled.
    if (op.emailNotification.isDefined) {
      emailNotifBox.setSelected(true)
      emailNotifField.setText(op.emailNotification.get.emailAdress)
    } else {
      emailNotifBox.setSelected(false)
    }

    if (op.cmdLineExecution.isDefined) {
      cmdLineBox.setSelected(true)
      cmdLineField.setText(op.cmdLineExecution.get.cmdLine)
    } else {
      cmdLineBox.setSelected(false)
    }

    if (op.webServiceCall.isDefined) {
      val wsCall = op.webServiceCall.get
      callWsBox.setSelected(true)
      callWsUrlField.setText(wsCall.url)
      callWsMethodBox.selectionModel.value.select(wsCall.httpMethod)
      // The body area is shared, so a call without a body empties it.
      callWsBodyArea.setText(wsCall.body.getOrElse(""))
    } else {
      callWsBox.setSelected(false)
    }
  }

  val emailNotifBox = new CheckBox("EMail notification at :")
  val emailNotifField = new TextField {
    promptText = "email@example.com"
    // The field is disabled while its checkbox is unticked, which also keeps it out of check and
    // getEMailNotification.
    disable <== when(emailNotifBox.selected) choose false otherwise true
  }

  val cmdLineBox = new CheckBox("Execute command line :")
  val cmdLineField = new TextField {
    minWidth = 50
    disable <== when(cmdLineBox.selected) choose false otherwise true
  }

  val callWsBox = new CheckBox("Call Web service at :")
  val callWsUrlField = new TextField { promptText = "http://example.com" }
  val callWsMethodLabel = new Label("Method :")
  val callWsMethodBox = new NavigableComboBox[String] {
    // The method combo starts with nothing selected, which check treats as an error while the web
    // service section is ticked.
    items = Seq("GET", "POST", "HEAD")
  }
  val callWsBodyLabel = new Label("Body") { alignmentInParent = Pos.BottomLeft }
  val callWsQueryLabel = new Label("/Query :") { alignmentInParent = Pos.TopLeft }
  val callWsBodyArea = new TextArea {
    hgrow = Priority.Always
  }
  /**
   * The body area is the only entry whose last value is 2, matching the two label rows, 1 and 2,
   * that it sits beside.
   */
  val callWsGridCells: Seq[(Control, Int, Int, Int, Int)] = Seq(
    (callWsMethodLabel, 0, 0, 1, 1),
    (callWsMethodBox, 1, 0, 1, 1),
    (callWsBodyLabel, 0, 1, 1, 1),
    (callWsQueryLabel, 0, 2, 1, 1),
    (callWsBodyArea, 1, 1, 1, 2)
  )
  // Object body statements run once, on first access, so these cells must be declared before this
  // call and the grid built from them.
  setNodeSeqConstraints5(callWsGridCells)
  val callWsGridContent = createGridContent5(callWsGridCells)

  val callWsGrid: GridPane = new GridPane {
    hgap = 5
    vgap = 5
    children = callWsGridContent
  }

  val emailPadded = new StackPane { children = emailNotifField }
  val cmdLinePadded = new StackPane { children = cmdLineField }
  val callWsPadded = new StackPane {
    children = new VBox {
      spacing = 5
      children = Seq(callWsUrlField, callWsGrid)
    }
  }

  // The URL field and the whole grid, including method and body, follow the web service checkbox
  // together.
  Seq(callWsUrlField, callWsGrid) foreach { _.disable <== when(callWsBox.selected) choose false otherwise true }
  Seq(emailNotifField, cmdLineField, callWsUrlField) foreach { _.setMinHeight(25) }
  Seq(emailPadded, cmdLinePadded, callWsPadded) foreach { _.padding = Insets(0, 0, 0, 25) }

  val followUpsVBox = new VBox {
    // This initial value is replaced by the binding set in initContent, which ties the panel's
    // disabled state to the parameters panel of the latest window.
    disable = true
    margin = Insets(10)
    spacing = 5
    children = Seq(
      new BoldLabel("Follow-up events"),
      emailNotifBox,
      emailPadded,
      cmdLineBox,
      cmdLinePadded,
      callWsBox,
      callWsPadded
    )
  }
}
