/*
 * Works the Mascot parameters sub tab and the parameter set load dialog against the server: saving
 * a new set, saving over it, failing to save once the server has lost it, resetting, and
 * rebuilding the tab from a Mascot URL that cannot be reached. The dialog is then checked for its
 * owner filter, selecting and loading a row, renaming, deleting and closing on Escape. Controls
 * are found by CSS style class lookups in the live scene, and server-side results are awaited with
 * eventually, which retries until its block gives Some.
 */
package fr.quarevio.msangel.gui.component

import com.typesafe.config.ConfigFactory
import fr.quarevio.msangel.gui.TestEnv._
import fr.quarevio.msangel.gui.component.task.creation.{DataScheduleSubTab, MascotParamSubTab, SearchParamsTab}
import fr.quarevio.msangel.gui.component.task.dal.LoadSearchFormDialog
import fr.quarevio.msangel.gui.dal.MsiSearchFormSaver
import fr.quarevio.msangel.gui.dal.cache.{MSAngelConfigCache, MongoUserCache, MsiSearchFormCache}
import fr.quarevio.msangel.om.{MSAngelRoutes, MongoDbCollection, SearchEngine}
import fr.quarevio.msangel.om.msi.MsiSearchForm
import javafx.scene.control.{ComboBox, Hyperlink, TableCell, TextField}
import javafx.scene.input.{KeyCode, KeyEvent}
import org.junit.Assert._
import org.junit.{BeforeClass, Test}
import play.api.libs.json.Json

import scala.collection.JavaConverters._
import scala.concurrent.Await
import scala.concurrent.duration._
import scalafx.Includes._

object SearchParamsTest {
  @BeforeClass def startServer(): Unit = start()
}

/** The Mascot parameters tab and the parameter sets */
class SearchParamsTest {

  /**
   * Read again on each use, since updateMascotParamsTab can replace the sub tab's content.
   */
  private def mascotContent = SearchParamsTab.mascotParamSubTab.content()
  /**
   * lookupAll returns the combo boxes in scene order, so head is always the same first box for the
   * edits below.
   */
  private def mascotBoxes = mascotContent.lookupAll(".combo-box").asScala.toList.map(_.asInstanceOf[ComboBox[String]])
  private def pressMascotButton(text: String): Unit =
    // Matches a button by its text, and .get throws if no such button is shown; fxLater is used
    // because Save as and Save can block on a dialog.
    fxLater(mascotContent.lookupAll(".button").asScala.collectFirst { case b: javafx.scene.control.Button if b.getText == text => b }.get.fire())
  private def user(login: String) = MongoUserCache.updateAllUsersNow().map(_._2).find(_.login == login).get
  /**
   * Waits until a showing window has a DialogPane as its root, types into that pane's text field,
   * then presses OK, returning what answerDialog returns.
   */
  private def typeInDialog(text: String): String = {
    val field = eventually("a text dialog") { fx(javafx.stage.Window.getWindows.asScala.filter(_.isShowing).map(_.getScene.getRoot)
      .collectFirst { case pane: javafx.scene.control.DialogPane => pane.lookup(".text-field") }) }
    fx(field.asInstanceOf[TextField].setText(text))
    answerDialog("OK")
  }
  /**
   * Refreshes the cache on every call and gives the first set whose optional name equals this one,
   * or None.
   */
  private def savedSet(name: String) = MsiSearchFormCache.updateCacheNow().map(_._2).find(_.name.contains(name))

  @Test def mascotTabIsBuiltFromMascotSavedResetOrShowsAMessage(): Unit = {
    // The box holding AUTO is found by content, not by position, and its items are checked in
    // order.
    assertEquals(Seq("AUTO", "5", "10", "20", "50", "100"), fx(mascotBoxes.find(_.getItems.contains("AUTO")).get.getItems.asScala))
    // The owner picked here becomes the owner of the set saved next, as the assertion on
    // ownerMongoId checks.
    fx(DataScheduleSubTab.ownerBox.selectionModel().select(DataScheduleSubTab.ownerBox.items().find(_.login == "chloe").get))

    pressMascotButton("Save as...")
    typeInDialog("chloe's set")
    // Saving is asynchronous, so the set is polled for until the refreshed cache holds it.
    val saved = eventually("the new set") { savedSet("chloe's set") }
    assertEquals(Some(user("chloe").mongoId), saved.ownerMongoId)
    // The saved parameters are expected to be exactly the tab's parameter map at the time of
    // saving.
    assertEquals(fx(MascotParamSubTab.toParamMap()), saved.params)
    eventually("the set loaded") { MascotParamSubTab.loadedFormOpt.flatMap(_.name).filter(_ == "chloe's set") }

    // Any change to a combo box marks the loaded set as modified, and getModifiedTemplateId then
    // names that set's id.
    fx(mascotBoxes.head.getSelectionModel.selectLast())
    assertEquals(saved.getIdAsString(), fx(MascotParamSubTab.getModifiedTemplateId()))
    pressMascotButton("Save")
    // Both waits are needed: the server copy must take the new values, and the tab must then
    // report no edits left.
    eventually("the set saved over") { savedSet("chloe's set").filter(_.params == fx(MascotParamSubTab.toParamMap())) }
    eventually("no more edits") { Some(fx(MascotParamSubTab.getModifiedTemplateId())).filter(_.isEmpty) }

    // the set is gone from the server: saving over it fails
    get(MSAngelRoutes.MongoDataStore.remove(MongoDbCollection.MSI_SEARCH_FORM_COLLECTION.toString, saved.getIdAsString().get))
    // The set is removed from the server directly, so the tab still holds it as loaded; this new
    // edit gives Save something to send, and the save is expected to fail.
    fx(mascotBoxes.head.getSelectionModel.selectFirst())
    pressMascotButton("Save")
    assertTrue(takeAlert().startsWith("Parameter set not saved"))

    // Reset is expected to unload the set, leaving loadedFormOpt empty.
    pressMascotButton("Reset")
    eventually("nothing loaded") { Some(fx(MascotParamSubTab.loadedFormOpt)).filter(_.isEmpty) }

    // Kept so that the working URL can be put back once the unreachable one has been tried.
    val mascotUrl = MSAngelConfigCache.mascotUrl
    // Only the Mascot URL key is overridden, with the rest of the current configuration as
    // fallback; the cache and the tab are then rebuilt from it.
    def useMascot(url: String) = fx {
      MSAngelConfigCache.setConfigParams(ConfigFactory.parseString(s"""mascot-config.url = "$url"""").withFallback(MSAngelConfigCache.getConfigParams()))
      MSAngelConfigCache.createConfigCache()
      SearchParamsTab.updateMascotParamsTab()
    }
    // Nothing is expected to answer on port 1, so the tab is expected to show an error label in
    // place of the combo boxes.
    useMascot("http://localhost:1/mascot/cgi")
    assertTrue(fx(mascotContent.lookup(".label").asInstanceOf[javafx.scene.control.Label].getText).startsWith("Unable to retrieve parameters"))
    // The working URL is put back so the combo boxes return for later tests.
    useMascot(mascotUrl)
    assertFalse(fx(mascotBoxes.isEmpty))
  }

  /**
   * Saves two sets for one owner and one for another, then uses the load dialog to filter, load,
   * rename and delete them and finally closes it with Escape.
   */
  @Test def loadDialogListsLoadsRenamesAndDeletesSets(): Unit = {
    // Saves a Mascot set for the named owner and blocks for up to 20 seconds; .get fails the test
    // if the save gives nothing.
    def save(name: String, owner: String) = Await.result(MsiSearchFormSaver.save(MsiSearchForm(name = Some(name),
      ownerMongoId = Some(user(owner).mongoId), searchEngine = SearchEngine.MASCOT, params = Json.obj("DB" -> "SwissProt")), None), 20.seconds).get
    val (first, second) = (save("bruno's first", "bruno"), save("bruno's second", "bruno"))
    save("alice's", "alice")
    // The owner chosen in the task tab is expected to be the dialog's starting filter, so only
    // that owner's two sets are listed at first.
    fx(DataScheduleSubTab.ownerBox.selectionModel().select(DataScheduleSubTab.ownerBox.items().find(_.login == "bruno").get))
    def openDialog() = {
      val dialog = fx(new LoadSearchFormDialog(SearchEngine.MASCOT))
      fx(dialog.show())
      dialog
    }
    // Sets without a name are left out by the flatMap.
    def names(dialog: LoadSearchFormDialog) = fx(dialog.tableView.items().toList.flatMap(_.name))

    val dialog = openDialog()
    assertEquals(List("bruno's first", "bruno's second"), names(dialog))
    // The test expects the owner box's first entry to widen the list to other owners' sets as
    // well.
    fx(dialog.ownerBox.selectionModel().selectFirst())
    assertTrue(names(dialog).contains("alice's"))
    // Load stays disabled until a row is selected.
    assertTrue(fx(dialog.loadButton.disabled()))
    // A TableView only builds cells for rows on screen, so the row is scrolled into view before
    // its cell is searched for.
    fx(dialog.tableView.delegate.scrollTo(dialog.tableView.items().indexWhere(_.name.contains("bruno's second"))))
    // The cell is identified by its column and its item, as cells are reused between rows.
    val nameCell = eventually("the set's row") { fx(dialog.tableView.lookupAll(".table-cell").asScala.collectFirst {
      case cell: TableCell[_, _] if cell.getTableColumn == dialog.nameCol.delegate && cell.getItem == "bruno's second" => cell }) }
    fx(click(nameCell))
    assertFalse(fx(dialog.loadButton.disabled()))
    fx(dialog.loadButton.fire())
    assertEquals(second.getIdAsString(), MascotParamSubTab.loadedFormOpt.flatMap(_.getIdAsString()))
    assertFalse(fx(dialog.showing()))

    // The link columns hold the set's id as the cell item and a Hyperlink as the graphic; the link
    // is fired through fxLater because it opens a dialog.
    def pressCellLink(dialog: LoadSearchFormDialog, column: javafx.scene.control.TableColumn[_, _], form: MsiSearchForm): Unit = {
      val link = eventually("the row's link") { fx(dialog.tableView.lookupAll(".table-cell").asScala.collectFirst {
        case cell: TableCell[_, _] if cell.getTableColumn == column && cell.getItem == form.getIdAsString().get => cell.getGraphic }) }
      fxLater(link.asInstanceOf[Hyperlink].fire())
    }
    val renaming = openDialog()
    // The listener flags any change to the table items made off the FX thread, which would happen
    // if the rename's result were applied straight from the server reply.
    val tableChangedOffTheFxThread = new java.util.concurrent.atomic.AtomicBoolean
    fx(renaming.tableView.items.onChange { if (!javafx.application.Platform.isFxApplicationThread) tableChangedOffTheFxThread.set(true) })
    pressCellLink(renaming, renaming.renameCol, first)
    typeInDialog("bruno's renamed")
    eventually("the new name") { Some(names(renaming)).filter(_.contains("bruno's renamed")) }
    assertFalse("the table changed off the FX thread", tableChangedOffTheFxThread.get)

    // Deleting first asks for confirmation naming the set and its owner, then reports the result
    // in an alert.
    pressCellLink(renaming, renaming.deleteCol, second)
    assertTrue(answerDialog("Yes").contains("bruno's second (bruno)"))
    assertTrue(takeAlert().startsWith("Delete parameters"))
    eventually("the set gone") { Some(names(renaming)).filter(_ == List("bruno's renamed")) }
    // Once the row is gone, a cell left with a null item must also have dropped its hyperlink
    // graphic.
    eventually("no link in the emptied row") { Some(fx(renaming.tableView.lookupAll(".table-cell").asScala.forall {
      case cell: TableCell[_, _] if cell.getItem == null => cell.getGraphic == null
      case _ => true })).filter(identity) }
    // The set must also be gone from the server, not just from the table.
    assertTrue(savedSet("bruno's second").isEmpty)

    // The scene's key released handler is called directly with a synthetic Escape event, and the
    // dialog is expected to close.
    fx(renaming.scene().getOnKeyReleased.handle(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ESCAPE, false, false, false, false)))
    assertFalse(fx(renaming.showing()))
  }
}
