package fr.quarevio.msangel.gui.component.task.history

import fr.quarevio.msangel.gui.component.task.history.msi.{MsiHistoryTree, MsiTaskHistoryTab}
import fr.quarevio.msangel.gui.component.task.history.workflow.{WorkflowHistoryTree, WorkflowTaskHistoryTab}
import fr.quarevio.msangel.gui.dal.cache.{MsiSearchCache, MsiTaskCache, WorkflowJobCache, WorkflowTaskCache}

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future
import scalafx.Includes._
import scalafx.geometry.Insets
import scalafx.scene.control.{Button, SplitPane}
import scalafx.scene.layout.{BorderPane, HBox, Priority, Region, VBox}

/**
 * A history tab: the tree of tasks with its filter, the selected task's details, and the buttons.
 */
trait AbstractTaskHistoryTab {

  val BUTTON_WIDTH = 110

  def historyTreeWithSearchFilter: VBox
  def detailsPanes: Seq[javafx.scene.layout.Region]
  def buttons: Seq[Region]
  def refreshTaskHistory(): Future[Unit]

  lazy val tab = new BorderPane {
    center = new SplitPane {
      items ++= Seq(historyTreeWithSearchFilter.delegate, new VBox(10) {
        padding = Insets(0, 0, 0, 10)
        children = detailsPanes.map(new Region(_) { vgrow = Priority.Always })
      }.delegate)
      dividerPositions = 0.3
    }
    bottom = new HBox(10) {
      padding = Insets(10, 0, 0, 0)
      children = buttons
    }
    padding = Insets(10)
  }

  def apply(): BorderPane = tab

  /** Refresh and Full Refresh, the first buttons of every history tab */
  def refreshButtons: Seq[Region] = {
    // Inside the anonymous Button subclasses below, `this` is the button, so this alias is needed
    // to reach the tab object.
    val historyTab = this
    Seq(
      new Button("Refresh") {
        minWidth = BUTTON_WIDTH
        onMouseClicked = handle { historyTab.refreshHistoryTrees() }
      },
      new Button("Full Refresh (debug mode)") {
        minWidth = BUTTON_WIDTH
        onMouseClicked = handle { historyTab.clearCachesThenRefreshHistoryTrees() }
      }
    )
  }

  /** Refreshes the workflow and the MSI history from the server */
  def refreshHistoryTrees(): Future[Unit] =
    Future.sequence(Seq(WorkflowTaskHistoryTab, MsiTaskHistoryTab).map(_.refreshTaskHistory())).map(_ => ())

  /** Forgets every task and job, so that the history shows again only what the server holds */
  def clearCachesThenRefreshHistoryTrees(): Unit = {
    Seq(WorkflowTaskCache, WorkflowJobCache, MsiTaskCache, MsiSearchCache).foreach(_.clear())
    WorkflowHistoryTree.clear()
    MsiHistoryTree.clear()
    refreshHistoryTrees()
  }
}
