/*
 * Builds the new-task tab: a data & schedule scroll pane above a full-width run button, held in
 * one VBox that apply returns on every call. Pressing the button first checks that the Proline
 * server answers, then validates the form and turns it into a workflow task. It also looks for
 * Mascot parameter sets that are still being edited in their own tab. With none it submits at
 * once; otherwise it lists them and submits only after confirmation. Any error is logged and shown
 * as a warning.
 */
package fr.quarevio.msangel.gui.component.task.creation

import com.typesafe.scalalogging.LazyLogging
import fr.quarevio.msangel.gui.GUI
import fr.quarevio.msangel.gui.dal.TaskSubmitter
import fr.quarevio.msangel.gui.dal.cache.MSAngelConfigCache
import fr.quarevio.msangel.gui.dal.cache.MongoUserCache
import fr.quarevio.msangel.gui.dal.cache.MsiSearchFormCache
import fr.quarevio.msangel.om.MSAngelRoutes
import fr.quarevio.msangel.om.SearchEngine
import fr.quarevio.msangel.om.workflow.operation.PeaklistIdentification
import fr.quarevio.util.scalafx.{GetConfirmationDialog, ShowAlert}
import scalafx.Includes._
import scalafx.geometry.Insets
import scalafx.scene.Cursor
import scalafx.scene.control.{Button, ScrollPane}
import scalafx.scene.layout._

object NewTaskTab extends LazyLogging {

  /**
   * Object vals initialize in order, so this pane must exist before runButton binds its width to
   * it.
   */
  val dataSchedulePane: ScrollPane = DataScheduleSubTab()

  val runButton = new Button {
    text = "RUN TASK"
    style = "-fx-font-weight:bold; -fx-font-size:x-large; -fx-letter-spacing:2px; -fx-inner-border : black; "
    margin = Insets(3)
    minHeight = 35
    prefHeight = 40
    prefWidth <== dataSchedulePane.width
    onAction = handle { _onRunPressed() }
  }

  val tab = new VBox {
    spacing = 0
    hgrow = Priority.Always
    vgrow = Priority.Always
    children = List(
      dataSchedulePane,
      runButton
    )
  }

  def apply(): VBox = tab

  private def _onRunPressed() {
    // Only go on if the Proline web server can be reached
    val isPwxReachable = GUI.testHttpConnection(MSAngelConfigCache.prolineUrl+MSAngelRoutes.StaticResource.getHostname)
    if (isPwxReachable) {
      try {
        val checkFormResult = DataScheduleSubTab.checkForm()
        // On failure the errors are shown and the task is never built or submitted.
        if(checkFormResult.isFailure){
          logger.debug("Invalid search form (content missing in Data&Schedule tab)")
          val contentText: String = checkFormResult.getErrorString()+"\n\nErrors occured in DATA & SCHEDULE tab"
          ShowAlert.error("DATA & SCHEDULE: Missing content",contentText)
        } else {
          val workflowTask = DataScheduleSubTab.toTask()

          // Collect the search forms of the task that are currently being edited
          val modifiedFormsWithSearchEngine = collection.mutable.ArrayBuffer[(SearchEngine.Value,String)]()
          // Only PeaklistIdentification operations count; each gives search engines paired with an
          // optional form id.
          for (
            op <- workflowTask.workflow.operations if op.isInstanceOf[PeaklistIdentification];
            (se, formIdOpt) <- op.asInstanceOf[PeaklistIdentification].searchEnginesWithFormIds
          ) {
            val modifiedTemplateId = se match {
              case SearchEngine.MASCOT => MascotParamSubTab.getModifiedTemplateId()
              case SearchEngine.OMSSA => {
                // modified templates are not tracked for OMSSA
                None
              }
            }
            // A form counts as modified only when its id equals the template open in the Mascot
            // tab: form "42" with the tab editing "42" is listed, form "7" is not, and a missing
            // id never matches.
            if (formIdOpt.isDefined && formIdOpt == modifiedTemplateId)
              modifiedFormsWithSearchEngine += ((se, formIdOpt.get))
          }
          if (modifiedFormsWithSearchEngine.isEmpty) {
            // no modifications pending, submit the task
            TaskSubmitter.submitTask(workflowTask)
          } else {
            val errorStr = new StringBuilder("WARNING\n\nThe following ")
            // Singular or plural wording depends on how many sets were found.
            if(modifiedFormsWithSearchEngine.length==1){
              errorStr ++= "parameter set is "
            }else{
              errorStr ++= "parameter sets are "
            }
            errorStr ++= "being modified in dedicated tab:\n"

            modifiedFormsWithSearchEngine.foreach({ case (se, formId) =>
              // The form is read from its cache with get, so a missing entry throws and lands in the
              // catch below; a missing or uncached owner shows as "Unknown".
              val form = MsiSearchFormCache.getCachedObject(formId).get
              val ownerName = form.ownerMongoId.flatMap(MongoUserCache.getCachedObject(_)).map(_.login).getOrElse("Unknown")
              errorStr ++= s"- $se: ${form.name.get} ($ownerName)\n"
            })
            errorStr ++= "\nDo you want to launch your task without saving the changes? (Current modifications will not be taken into account)"

            val submitWithoutChanges = GetConfirmationDialog("Some search parameters have been modified", errorStr.result())
            // Declining leaves the task unsubmitted and the form unchanged.
            if (submitWithoutChanges) {
              TaskSubmitter.submitTask(workflowTask)
            }
          }
        }
      } catch {
        // Catches failures from validation, task building, cache lookups and submission alike.
        case t: Throwable => {
          logger.warn("An error occured while submitting task : ", t)
          ShowAlert.warning("Submission error", s"An error occured while submitting task :\n\n${t.getClass}:\n${t.getMessage}")
        }
          // This line belongs to the same case body, so the default cursor is restored only after
          // a caught error.
          GUI.stage.scene().setCursor(Cursor.DEFAULT)
      }
    }
  }

}
