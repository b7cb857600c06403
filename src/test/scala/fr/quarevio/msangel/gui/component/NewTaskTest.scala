/*
 * Drives the New task tab and the operation configuration windows through their widgets, then
 * checks the alerts and dialogs they raise, the operations they build and the tasks that reach the
 * server. The tabs and panels used here are shared singletons, so each step starts from whatever
 * the previous step left in them, and some steps reset a checkbox for that reason. Widget actions
 * go through fx, and anything the server stored is read back by forcing a cache refresh with
 * updateCacheNow.
 */
package fr.quarevio.msangel.gui.component

import fr.quarevio.msangel.enums.{ExportFileFormat, InputFileFormat}
import fr.quarevio.msangel.gui.TestEnv._
import fr.quarevio.msangel.gui.component.task.creation.{DataScheduleSubTab, MascotParamLoader, MascotParamSubTab, NewTaskTab, SearchParamsTab}
import fr.quarevio.msangel.gui.component.task.workflow._
import fr.quarevio.msangel.gui.dal.MsiSearchFormSaver
import fr.quarevio.msangel.gui.dal.cache.{ConversionToolConfigCache, MongoUserCache, WorkflowTaskCache}
import fr.quarevio.msangel.om.{DecoyStrategy, FileConversionTool, SearchEngine}
import fr.quarevio.msangel.om.msi.MsiSearchForm
import fr.quarevio.msangel.om.workflow.operation.{FileConversion, PeaklistIdentification, ProlineImport, WebServiceCall}
import org.junit.Assert._
import org.junit.{BeforeClass, Test}
import play.api.libs.json.Json

import scala.collection.JavaConverters._
import scala.concurrent.Await
import scala.concurrent.duration._
import scalafx.Includes._
import scalafx.scene.paint.Color

object NewTaskTest {
  @BeforeClass def startServer(): Unit = start()
}

/** The New task tab and the operation windows */
class NewTaskTest {

  /**
   * Refreshes the whole user cache on every use and picks the user by login; the trailing .get
   * throws NoSuchElementException if the seeded users lack that login.
   */
  private def alice = MongoUserCache.updateAllUsersNow().map(_._2).find(_.login == "alice").get

  /**
   * Three runs in turn: an empty task gets a missing-content alert, a full task with an edited
   * parameter set gets a question that is declined, and the same task with nothing edited is
   * submitted.
   */
  @Test def runTaskChecksTheFormAsksAboutEditedParametersThenSubmits(): Unit = {
    fx {
      // The task has an owner but no name, no input files and no operations, so the alert is
      // expected to list exactly those three items and not the owner.
      DataScheduleSubTab.loadTask(fr.quarevio.msangel.om.workflow.WorkflowTask(name = "", ownerMongoId = alice.mongoId,
        projectId = None, inputFiles = Seq(), workflow = fr.quarevio.msangel.om.workflow.Workflow(Seq())))
      NewTaskTab.runButton.fire()
    }
    val missing = takeAlert()
    assertTrue(missing, missing.startsWith("DATA & SCHEDULE: Missing content"))
    assertTrue(missing, Seq("- Task name", "- Input files", "- Workflow operations").forall(missing.contains))
    assertFalse(missing, missing.contains("- Owner"))

    // The set is saved before it is used so that it has a server id for the identification
    // operation to point to; the outer .get fails the test if the save gives back nothing within
    // the 20 seconds.
    val form = Await.result(MsiSearchFormSaver.save(MsiSearchForm(name = Some("run set"), ownerMongoId = Some(alice.mongoId),
      searchEngine = SearchEngine.MASCOT, params = Json.obj()), None), 20.seconds).get
    fx {
      // The set is loaded with the tab's own current values, so the tab and the loaded set agree
      // and the combo box change below is the only edit.
      MascotParamLoader.load(form.copy(params = MascotParamSubTab.toParamMap()))
      DataScheduleSubTab.taskNameField.text = "new task run"
      DataScheduleSubTab.inputFilesList.items() += "/no/such/file.raw"
      // The operation refers to the saved set by its id, which is how the question below can name
      // it with its owner.
      WorkflowPanel.operations += PeaklistIdentification(Seq(SearchEngine.MASCOT -> form.getIdAsString()))
      // the set in use is edited in the Mascot tab
      SearchParamsTab.mascotParamSubTab.content().lookupAll(".combo-box").asScala.head
        .asInstanceOf[javafx.scene.control.ComboBox[String]].getSelectionModel.selectLast()
    }
    // Fired with fxLater because the run stops on a question dialog, which answerDialog then
    // answers.
    fxLater(NewTaskTab.runButton.fire())
    // Answering No is expected to leave the run undone, which the cache check below confirms.
    val question = answerDialog("No")
    assertTrue(question, question.contains("- MASCOT: run set (alice)"))
    assertFalse(WorkflowTaskCache.updateCacheNow().exists(_._2.name == "new task run"))

    fx {
      // Reloading the set with the tab's values clears the edit, so this run asks no question and
      // ends straight on the result alert.
      MascotParamLoader.load(form.copy(params = MascotParamSubTab.toParamMap()))
      // a search engine without a parameter set, none being edited
      WorkflowPanel.operations += PeaklistIdentification(Seq(SearchEngine.OMSSA -> None))
      NewTaskTab.runButton.fire()
    }
    // A submitted task is reported by its number in the alert text.
    val answer = takeAlert()
    assertTrue(answer, answer.contains("Workflow task #"))
    // Found by name in a freshly refreshed cache; the input path need not exist for the submission
    // to be kept, and it is stored as typed.
    val task = WorkflowTaskCache.updateCacheNow().map(_._2).find(_.name == "new task run").get
    assertEquals(Seq("/no/such/file.raw"), task.inputFiles)
    assertEquals(Some(alice.mongoId), Some(task.ownerMongoId))
  }

  /**
   * Builds a ProlineImport operation through its window, with validation refusing it three times
   * first, then opens a second window on an empty workflow and loads the operation back for an
   * unchanged round trip.
   */
  @Test def prolineImportWindowCreatesTheOperationAndLoadsItBack(): Unit = {
    // The .get fails the test if the named tool has no configuration in the cache.
    def tool(name: FileConversionTool.EnumVal) = ConversionToolConfigCache.getByName(name).get
    // the MGF files identified are the last conversion's, after one with no peaklist software
    fx(WorkflowPanel.loadWorkflow(fr.quarevio.msangel.om.workflow.Workflow(Seq(
      FileConversion(tool(FileConversionTool.RAW2MZDB), InputFileFormat.RAW, ExportFileFormat.MZDB),
      FileConversion(tool(FileConversionTool.MZDB_ACCESS), InputFileFormat.MZDB, ExportFileFormat.MGF)))))
    // The window reads the current workflow when it is built, so the workflow must be loaded first
    // for the peaklist software default to follow its last conversion.
    val window = fx(new ProlineImportConfigWindow())
    fx(window.show())
    assertEquals("mzdb-access 0.7", fx(window.pkSoftwareBox.selectionModel().getSelectedItem.toString))

    // nothing chosen: refused, the missing fields' labels red
    fx(window.okButton.fire())
    // newOperation stays null for as long as OK is refused.
    assertNull(window.newOperation)
    // textFill gives a JavaFX paint, so it is compared with the JavaFX colour behind the ScalaFX
    // Color.Red.
    assertEquals(Color.Red.delegate, fx(window.instruConfigLabel.textFill()))
    fx {
      window.instruConfigBox.selectionModel().selectFirst()
      window.decoyStrategyBox.selectionModel().select(DecoyStrategy.CONCATENATED)
    }
    // Choosing the concatenated strategy enables the decoy rule box, and the next OK is refused
    // until a rule is picked.
    assertFalse(fx(window.protMatchDecoyRuleBox.disable()))
    fx(window.okButton.fire())
    assertNull("a concatenated strategy needs its rule", window.newOperation)
    fx {
      window.protMatchDecoyRuleBox.selectionModel().selectFirst()
      window.ionScoreCutoffBox.setValue("20")
      window.subsetThresholdBox.text = "0.5"
      // The follow-up panel is shared by the operation windows, so its e-mail field is validated
      // along with the window's own fields.
      FollowUpConfigPanel.emailNotifBox.selected = true
      FollowUpConfigPanel.emailNotifField.text = "not an address"
      window.okButton.fire()
    }
    assertNull("the follow-up e-mail is checked", window.newOperation)
    fx {
      FollowUpConfigPanel.emailNotifField.text = "me@lab.org"
      window.okButton.fire()
    }
    // The accepted window is read as the ProlineImport it built, for the field checks below.
    val op: ProlineImport = window
    assertFalse(fx(window.showing()))
    assertEquals(Some("20"), op.importerProperties.get("ion.score.cutoff"))
    assertEquals(Some("0.5"), op.importerProperties.get("subset.threshold"))
    assertEquals(2L, op.peaklistSoftwareId)
    assertTrue(op.protMatchDecoyRuleId.isDefined)
    assertEquals(Some("me@lab.org"), op.emailNotification.map(_.emailAdress))

    // With no conversion in the workflow, the new window's peaklist software default is expected
    // to be a different entry.
    fx(WorkflowPanel.loadWorkflow(fr.quarevio.msangel.om.workflow.Workflow(Seq())))
    val editWindow = fx(new ProlineImportConfigWindow())
    assertEquals("Proline 1.0", fx(editWindow.pkSoftwareBox.selectionModel().getSelectedItem.toString))
    // The e-mail box is cleared first so that only loadOperation can have checked it again.
    fx {
      FollowUpConfigPanel.emailNotifBox.selected = false
      editWindow.loadOperation(op)
    }
    assertEquals("20", fx(editWindow.ionScoreCutoffBox.text()))
    assertEquals("0.5", fx(editWindow.subsetThresholdBox.text()))
    assertEquals(op.protMatchDecoyRuleId.get, fx(editWindow.protMatchDecoyRuleBox.selectionModel().getSelectedItem.id))
    // Loading an operation that carries an e-mail notification turns the shared e-mail box back
    // on.
    assertTrue(fx(FollowUpConfigPanel.emailNotifBox.selected()))
    fx(editWindow.okButton.fire())
    // Confirming the loaded values unchanged is expected to rebuild an operation equal to the
    // first one.
    assertEquals(op, editWindow.newOperation)
  }

  /**
   * Checks that a quantitation needs a dataset name, and that loading a second operation replaces
   * the web service call left by the first one.
   */
  @Test def quantitationNeedsADatasetName(): Unit = {
    val window = fx(new QuantitationConfigWindow())
    fx {
      // Cleared because an earlier test may have left the shared e-mail box checked, and its field
      // would then take part in validation.
      FollowUpConfigPanel.emailNotifBox.selected = false
      window.show()
      window.okButton.fire()
    }
    assertNull(window.newOperation)
    assertEquals(Color.Red.delegate, fx(window.dsNameLabel.textFill()))
    fx {
      window.dsNameField.text = "my dataset"
      window.okButton.fire()
    }
    assertEquals("my dataset", window.newOperation.name)

    // a web service call without a body, loaded after one with a body, keeps none
    val withBody = window.newOperation.copy(webServiceCall = Some(WebServiceCall("http://lab.org/done", "POST", Some("{}"))))
    // The second load must drop the body from the first; the OK that follows rebuilds newOperation
    // from what the window then shows.
    fx {
      window.loadOperation(withBody)
      window.loadOperation(withBody.copy(webServiceCall = Some(WebServiceCall("http://lab.org/done", "GET", None))))
      window.okButton.fire()
      // Unchecked after OK so that the shared panel does not carry a web service call into later
      // tests.
      FollowUpConfigPanel.callWsBox.selected = false
    }
    assertEquals(Some(WebServiceCall("http://lab.org/done", "GET", None)), window.newOperation.webServiceCall)
  }
}
