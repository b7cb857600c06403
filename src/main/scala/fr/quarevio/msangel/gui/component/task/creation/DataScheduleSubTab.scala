/*
 * Holds the single "New task" form: owner, Proline project, task name, input files and the
 * workflow panel. All of it is object-wide state, so every caller shares one form. Choosing an
 * owner refills the project list, whose first entry is always the "none" project. checkForm names
 * each missing field at once. toTask reads the owner without a null check, so it belongs after a
 * clean checkForm. loadTask fills the form from a saved task, including the owner, project and
 * workflow.
 */
package fr.quarevio.msangel.gui.component.task.creation

import fr.quarevio.msangel.gui.component.task.workflow.WorkflowPanel
import fr.quarevio.msangel.gui.dal.cache.{MongoUserCache, ProlineProjectCache}
import fr.quarevio.msangel.gui.om.{ProlineProject, ProlineUser}
import fr.quarevio.msangel.om.workflow.WorkflowTask
import fr.quarevio.msangel.om.workflow.operation.ProlineImport
import fr.quarevio.util.scala.CheckResult
import fr.quarevio.util.scalafx.{BoldLabel, NavigableComboBox, ScalaFxUtils}
import fr.quarevio.util.scalafx.implicits._

import scalafx.Includes._
import scalafx.geometry.Insets
import scalafx.scene.control.{Button, Label, ListView, ScrollPane, SelectionMode, TextField}
import scalafx.scene.layout.{HBox, VBox}

/**
 * The task's data (owner, project, name, input files) and its workflow.
 */
object DataScheduleSubTab {

  /**
   * Items are ProlineUser objects taken from the user cache.
   */
  val ownerBox = new NavigableComboBox[ProlineUser] {
    prefWidth = 400
    // filled again when emptied, e.g. after the server URL changed
    onShowing = handle { if (items().isEmpty) _fillOwners() }
    // Each owner change rebuilds the project list and selects its first entry, the none project.
    onAction = handle { _fillProjects() }
  }
  val projectBox = new NavigableComboBox[ProlineProject] { prefWidth = 400 }
  val taskNameField = new TextField { maxWidth = 400 }
  val inputFilesList = new ListView[String] {
    prefHeight = 150
    selectionModel().selectionMode = SelectionMode.Multiple
  }

  // Once the user cache has been updated, the owner list is filled from it. Until then the box
  // stays empty, and onShowing fills it on demand.
  MongoUserCache.updateAllUsersAndThen(_ => _fillOwners())

  /**
   * The cache returns pairs sorted by login, and only the user, the second element, is kept.
   */
  private def _fillOwners(): Unit = ownerBox.items = MongoUserCache.getCachedObjectsSortedByLogin().map(_._2)

  private def _fillProjects(): Unit = {
    // With no owner there are no projects. Otherwise the owner's projects are sorted by
    // upper-cased name, so "beta" and "Alpha" become Alpha, beta.
    val ownerProjects = Option(getSelectedOwner()).map(ProlineProjectCache.getByOwner(_).map(_._2).sortBy(_.name.toUpperCase)).getOrElse(Seq())
    // The none project is always placed first, so a task can be created without a project.
    projectBox.items = ProlineProjectCache.noneProject +: ownerProjects
    projectBox.selectionModel().selectFirst()
  }

  private def _addInputFiles(): Unit = {
    val files = ScalaFxUtils.browseFile("Input files", "", Seq(), 0, multiple = true)
    // Paths already in the list are skipped, so adding a.raw a second time leaves a single entry.
    inputFilesList.items() ++= files.map(_.getAbsolutePath).filterNot(inputFilesList.items().contains)
  }

  val content = new VBox {
    padding = Insets(15)
    spacing = 5
    children = Seq(
      new BoldLabel("DATA"),
      new Label("Owner :"), ownerBox,
      new Label("Proline project :"), projectBox,
      new Label("Task name :"), taskNameField,
      new Label("Input files :"), inputFilesList,
      new HBox {
        spacing = 10
        children = Seq(
          new Button("Add files...") { onAction = handle { _addInputFiles() } },
          new Button("Remove") { onAction = handle { inputFilesList.items() --= inputFilesList.selectionModel().getSelectedItems.toList } }
        )
      },
      new BoldLabel("WORKFLOW") { margin = Insets(15, 0, 0, 0) },
      WorkflowPanel()
    )
  }

  val scrollPane = new ScrollPane {
    fitToWidth = true
    // The object is named explicitly because a bare content inside the ScrollPane would refer to
    // the pane's own property.
    content = DataScheduleSubTab.content
  }

  def apply(): ScrollPane = scrollPane

  /** Null while no owner is chosen */
  def getSelectedOwner(): ProlineUser = ownerBox.selectionModel().getSelectedItem

  /** Names each missing field */
  def checkForm(): CheckResult = {
    // Every check runs independently, so the result lists all missing fields, not just the first.
    val checkResult = new CheckResult()
    val project = projectBox.selectionModel().getSelectedItem
    if (getSelectedOwner() == null) checkResult.addError("- Owner")
    // The none project is not null, so it passes this check.
    if (project == null) checkResult.addError("- Proline project")
    if (taskNameField.text().trim.isEmpty) checkResult.addError("- Task name")
    if (inputFilesList.items().isEmpty) checkResult.addError("- Input files")
    if (WorkflowPanel.operations.isEmpty) checkResult.addError("- Workflow operations")
    // The none project passes the null check above but cannot be the target of a Proline import,
    // so that combination is reported separately.
    if (project == ProlineProjectCache.noneProject && WorkflowPanel.operations.exists(_.isInstanceOf[ProlineImport]))
      checkResult.addError("- Proline project (needed by the Proline import)")
    checkResult
  }

  def toTask(): WorkflowTask = {
    val project = projectBox.selectionModel().getSelectedItem
    // Throws if no owner is selected. With the none project chosen, the task gets projectId None.
    WorkflowTask(
      name = taskNameField.text().trim,
      ownerMongoId = getSelectedOwner().mongoId,
      projectId = if (project == ProlineProjectCache.noneProject) None else Some(project.id),
      inputFiles = inputFilesList.items().toList,
      workflow = WorkflowPanel.toWorkflow()
    )
  }

  /** Fills the form back from a task, workflow included */
  def loadTask(task: WorkflowTask): Unit = {
    // The owner list may still be empty if the user cache has not answered yet.
    if (ownerBox.items().isEmpty) _fillOwners()
    // An owner id that is not in the list selects null, which leaves no owner chosen.
    ownerBox.selectionModel().select(ownerBox.items().find(_.mongoId == task.ownerMongoId).orNull)
    // The projects are refilled for that owner, which selects the none project. The task's project
    // then replaces it if it is found among them.
    _fillProjects()
    projectBox.items().find(p => task.projectId.contains(p.id)).foreach(projectBox.selectionModel().select(_))
    taskNameField.text = task.name
    // Replaces the whole input file list.
    inputFilesList.items = task.inputFiles
    WorkflowPanel.loadWorkflow(task.workflow)
  }
}
