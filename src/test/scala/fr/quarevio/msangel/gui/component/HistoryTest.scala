/*
 * End-to-end JUnit tests of the workflow and MSI history tabs. They drive the running GUI through
 * its own buttons, menus, fields and dialogs, then check what the trees, details area and jobs
 * table show. The companion object starts the shared test server and records uncaught FX-thread
 * exceptions for the @After check. It also provides unique names, the task owner, a real temporary
 * file and one saved parameter set. Tasks are posted straight to the run route, and then Refresh
 * is pressed until they show. JavaFX state is read and changed inside fx, but gestures that open a
 * modal dialog go through fxLater and are answered from the test thread.
 */
package fr.quarevio.msangel.gui.component

import java.io.File
import java.nio.file.Files
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger

import com.typesafe.config.ConfigFactory
import fr.quarevio.msangel.gui.TestEnv._
import fr.quarevio.msangel.gui.component.menu.SetUpUrlTab
import fr.quarevio.msangel.gui.component.task.creation.{DataScheduleSubTab, MascotParamLoader, MascotParamSubTab, NewTaskTab, SearchParamsTab}
import fr.quarevio.msangel.gui.component.task.history.AbstractHistoryTree
import fr.quarevio.msangel.gui.component.task.history.msi.MsiHistoryTree
import fr.quarevio.msangel.gui.component.task.history.workflow.{WorkflowHistoryTree, WorkflowJobDetailsTable, WorkflowTaskDetailsArea, WorkflowTaskHistoryTab}
import fr.quarevio.msangel.gui.component.task.workflow.WorkflowPanel
import fr.quarevio.msangel.gui.dal.MsiSearchFormSaver
import fr.quarevio.msangel.gui.dal.cache.{MSAngelConfigCache, MSAngelServerConfigCache, MongoUserCache, MsiTaskCache, WorkflowTaskCache}
import fr.quarevio.msangel.gui.{BoundedStage, GUI, TestEnv}
import fr.quarevio.msangel.om.msi.MsiSearchForm
import fr.quarevio.msangel.om.workflow.operation.{IWorkflowOperation, PeaklistIdentification}
import fr.quarevio.msangel.om.workflow.{Workflow, WorkflowTask}
import fr.quarevio.msangel.om.{MSAngelRoutes, MongoDbCollection, SearchEngine}
import javafx.event.Event
import javafx.scene.control.{Button, ButtonBase, Label, MenuItem, TreeCell, TreeItem}
import javafx.scene.image.ImageView
import javafx.scene.input.{Clipboard, KeyCode, KeyEvent}
import javafx.scene.layout.{GridPane, HBox, VBox}
import javafx.scene.paint.Color
import javafx.scene.Parent
import org.junit.Assert._
import org.junit.{After, BeforeClass, Test}
import play.api.libs.json.{JsObject, Json}

import scala.collection.JavaConverters._
import scala.concurrent.Await
import scala.concurrent.duration._
import scalafx.Includes._

object HistoryTest {
  /** What the FX thread threw, and nothing caught */
  val fxErrors = new ConcurrentLinkedQueue[Throwable]

  /**
   * TestEnv.start runs first because fx needs the FX toolkit up.
   */
  @BeforeClass def startServer(): Unit = {
    TestEnv.start()
    // Inside fx, Thread.currentThread is the FX thread itself. Each error is queued and then
    // passed on to the handler that was there before, so its usual reporting still happens.
    fx {
      val previous = Thread.currentThread.getUncaughtExceptionHandler
      Thread.currentThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler {
        def uncaughtException(t: Thread, e: Throwable): Unit = { fxErrors.add(e); previous.uncaughtException(t, e) }
      })
    }
  }

  /**
   * unique("run") gives "run " plus six random characters, then "-1"; the next call ends in "-2".
   * Names then stay distinct within a run and across runs.
   */
  private val run = java.util.UUID.randomUUID.toString.take(6)
  private val counter = new AtomicInteger
  def unique(what: String): String = s"$what $run-${counter.incrementAndGet}"

  lazy val alice = MongoUserCache.updateAllUsersNow().map(_._2).find(_.login == "alice").get
  /**
   * A real file on disk, so a task using it has one input that exists; it is deleted when the JVM
   * exits.
   */
  lazy val existingFile: String = { val f = File.createTempFile("hist", ".raw"); f.deleteOnExit(); f.getAbsolutePath }

  /** A saved Mascot parameter set, of the form's current values */
  lazy val paramSet: MsiSearchForm = Await.result(MsiSearchFormSaver.save(MsiSearchForm(name = Some(unique("params")),
    ownerMongoId = Some(alice.mongoId), searchEngine = SearchEngine.MASCOT, params = fx(MascotParamSubTab.toParamMap())), None), 20.seconds).get
}

/** The workflow and MSI history tabs, driven through their own controls against the stand-in */
class HistoryTest {
  import HistoryTest._

  /**
   * A single object shared by every test, so its selection and filter field carry from one test to
   * the next.
   */
  private val tree = WorkflowHistoryTree

  /**
   * Runs after every test. The queue is drained before asserting, so an error fails only the test
   * it happened in; distinct collapses repeats of one error text.
   */
  @After def nothingThrownOnTheFxThread(): Unit = {
    val errors = fxErrors.asScala.toList
    fxErrors.clear()
    assertEquals("exceptions on the FX thread", Nil, errors.map(_.toString).distinct)
  }

  // --- the user's gestures

  private def buttonIn(parent: Parent, text: String): ButtonBase =
    // The search goes by the .button style class and then by text. The .get fails the test when
    // nothing matches.
    parent.lookupAll(".button").asScala.collectFirst { case b: ButtonBase if b.getText == text => b }.get
  /** A button of the workflow history tab, as laid out at its bottom */
  private def tabButton(text: String): Button = WorkflowTaskHistoryTab().delegate.getBottom.asInstanceOf[HBox].getChildren.asScala.collectFirst { case b: Button if b.getText == text => b }.get
  /**
   * Must run on the FX thread: press wraps it in fx, while callers whose button opens a modal
   * dialog hand it to fxLater instead.
   */
  private def pressNow(text: String): Unit = { GUI.rootTabPane.selectionModel().select(0); click(tabButton(text)) }
  private def press(text: String): Unit = fx(pressNow(text))
  private def select(item: TreeItem[String]): Unit = fx { GUI.rootTabPane.selectionModel().select(0); tree.treeView.delegate.getSelectionModel.select(item) }
  private def menuItem(item: TreeItem[String], text: String): MenuItem = {
    // TreeView creates cells only for rows in view, and the context menu sits on the cell.
    // Scrolling to the item's row is therefore needed before its menu can be found.
    fx { GUI.rootTabPane.selectionModel().select(0); tree.treeView.delegate.scrollTo(tree.treeView.delegate.getRow(item)) }
    // Retried, since the cell may only exist after a later layout pass.
    eventually(s"the menu of ${item.getValue}") { fx {
      tree.treeView.delegate.lookupAll(".tree-cell").asScala.collectFirst { case c: TreeCell[_] if c.getTreeItem eq item => c }
        .flatMap(c => Option(c.getContextMenu)).flatMap(_.getItems.asScala.find(_.getText == text))
    } }
  }

  // --- what the user sees

  private def itemIn(t: AbstractHistoryTree[_, _, _], name: String): Option[TreeItem[String]] =
    // Task items read "<number>: <name>". Matching the part after ": " finds the item by name
    // whatever its number, so "12: run ab12cd-1" is found by "run ab12cd-1".
    fx(t.treeRoot.delegate.getChildren.asScala.find(_.getValue.endsWith(": " + name)))
  private def item(name: String) = itemIn(tree, name)
  /**
   * A limit of 2 keeps a name that itself contains ": " whole.
   */
  private def shownNames(): Seq[String] = fx(tree.treeRoot.delegate.getChildren.asScala.map(_.getValue.split(": ", 2)(1)).toList)
  /**
   * For an item without ": ", last gives its whole value. The result is null when nothing is
   * selected.
   */
  private def selectedName(): String = fx(Option(tree.treeView.delegate.getSelectionModel.getSelectedItem).map(_.getValue.split(": ", 2).last).orNull)
  /** Waits for a refresh of both trees, and for the FX thread to have rebuilt them */
  private def refreshed(): Unit = { Await.result(WorkflowTaskHistoryTab.refreshHistoryTrees(), 20.seconds); fx(()) }
  /**
   * The details are a GridPane of labels. detail("Status") finds the row of the "Status :" label,
   * then gives the text of the column-1 label in that row.
   */
  private def detail(field: String): String = fx {
    val labels = WorkflowTaskDetailsArea.area.delegate.getChildren.asScala.collect { case l: Label => l }
    val row = GridPane.getRowIndex(labels.find(_.getText == field + " :").get)
    labels.find(l => GridPane.getRowIndex(l) == row && GridPane.getColumnIndex(l) == 1).get.getText
  }
  /** Fires the details table's menu item, on the FX thread, and gives what it copied */
  private def copyWith(menuItem: String): String = {
    // Callers wrap this in fx, so the firing and the clipboard read happen in the same FX-thread
    // call.
    WorkflowJobDetailsTable.detailsTableView.delegate.getContextMenu.getItems.asScala.find(_.getText == menuItem).get.fire()
    Clipboard.getSystemClipboard.getString
  }
  /**
   * Items may be null before any task has filled the table, and that case gives an empty list.
   */
  private def tableRows() = fx(Option(WorkflowJobDetailsTable.detailsTableView.delegate.getItems).map(_.asScala.toList).getOrElse(Nil))

  /** Presses Refresh until f gives something */
  private def refreshUntil[T](what: String)(f: => Option[T]): T = eventually(what) { press("Refresh"); Thread.sleep(300); f }
  /** Refreshes until the task shows, clicked, with this status in the details */
  private def awaitStatus(name: String, status: String): TreeItem[String] = refreshUntil(s"$name $status") {
    // Clearing first means that even an item that is already selected is selected anew. The filter
    // keeps the item only once its Status detail equals the status asked for.
    item(name).filter { i => fx { tree.treeView.delegate.getSelectionModel.clearSelection() }; select(i); detail("Status") == status }
  }

  // --- tasks

  private def post(name: String, files: Seq[String], ops: Seq[IWorkflowOperation] = Seq(), projectId: Option[Long] = None): TreeItem[String] = {
    // Posts to the run route directly, without the New task tab.
    val resp = TestEnv.post(MSAngelRoutes.Task.run, Json.toJson(WorkflowTask(name = name, ownerMongoId = alice.mongoId,
      projectId = projectId, inputFiles = files, workflow = Workflow(ops))))
    // The server's body becomes the failure message.
    assertEquals(resp.body, 200, resp.status)
    // Gives the task's tree item once a refresh shows it.
    refreshUntil(name)(item(name))
  }

  /** Fills the New task tab with a Mascot identification and runs it; gives the number of the submitted task */
  private def runThroughNewTaskTab(name: String, files: Seq[String]): Int = {
    // paramSet is forced here, outside fx, because building it calls fx itself. Nested inside an
    // fx block, the inner task would be queued behind the FX thread that is running the outer one,
    // and it would only end at fx's 60-second timeout.
    val set = paramSet
    fx {
      GUI.rootTabPane.selectionModel().select(2)
      val owners = DataScheduleSubTab.ownerBox
      // An owner box with no items yet is shown and hidden once. The find below needs the owner
      // among its items.
      if (owners.items().isEmpty) { owners.show(); owners.hide() }
      owners.selectionModel().select(owners.items().find(_.login == "alice").get)
      DataScheduleSubTab.taskNameField.text = name
      DataScheduleSubTab.inputFilesList.items().setAll(files: _*)
      // Clears operations left by earlier tests, so the task carries only the identification added
      // next.
      WorkflowPanel.operations.clear()
      MascotParamLoader.load(set)
      click(buttonIn(WorkflowPanel.panel, "Add Mascot identification"))
      click(NewTaskTab.runButton)
    }
    // The alert reads as header, newline and content. "Workflow task #42 started" gives 42, and
    // any other text fails with the alert itself.
    val answer = takeAlert()
    """Workflow task #(\d+) started""".r.findFirstMatchIn(answer).getOrElse(throw new AssertionError(answer)).group(1).toInt
  }

  @Test def taskRunFromTheNewTaskTabShowsAndEnds(): Unit = {
    val (name, missing) = (unique("run"), "/no/such/missing.raw")
    val number = runThroughNewTaskTab(name, Seq(existingFile, missing))
    val task = eventually(name)(item(name))
    assertEquals(s"$number: $name", fx(task.getValue))
    // The children are the input files' names, in input order.
    assertEquals(Seq(new File(existingFile).getName, "missing.raw"), fx(task.getChildren.asScala.map(_.getValue)))
    // The graphic must be an ImageView whose image has loaded with a non-zero width.
    assertTrue(fx(task.getGraphic match { case v: ImageView => v.getImage != null && v.getImage.getWidth > 0; case _ => false }))
    awaitStatus(name, "FAILED")
  }

  @Test def nameFilterKeepsMatchingTasksUntilCleared(): Unit = {
    val tag = unique("filter")
    // Both names share the tag, so the checks below can ignore other tests' tasks. Only the first
    // task's item is kept.
    val apple = Seq(s"$tag apple", s"$tag (pear)").map(post(_, Seq("/no/such/f.raw"))).head
    select(apple)
    def appleStaysSelected() = eventually("the apple task selected")(Some(selectedName()).filter(_ == s"$tag apple"))
    def filterBy(text: String, byEnter: Boolean)(expected: Seq[String]): Unit = {
      fx {
        tree.searchField.text = text
        // Enter is sent as a raw KEY_PRESSED event on the field; the other path clicks the apply
        // control.
        if (byEnter) Event.fireEvent(tree.searchField.delegate, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false))
        else click(tree.applyFilterButtonLike.delegate)
      }
      // Only the names with the tag are compared with expected, because other tasks may match too.
      eventually(s"the tasks matching $text")(Some(shownNames()).filter(_.filter(_.startsWith(tag)) == expected))
      // Every shown name contains the text, ignoring case. For example, "<tag> APPLE" keeps "<tag>
      // apple".
      assertTrue(shownNames().forall(_.toLowerCase.contains(text.toLowerCase)))
    }
    try {
      filterBy(s"$tag APPLE", byEnter = false)(Seq(s"$tag apple"))
      appleStaysSelected()
      // The text has an unbalanced "(" and must still match "(pear)" as plain text.
      filterBy("(PEAR", byEnter = true)(Seq(s"$tag (pear)"))
      // A literal "." follows the tag here, and neither tagged name has one, so no task shows at
      // all.
      filterBy(s"$tag .", byEnter = true)(Nil)
      assertEquals(Nil, shownNames())
    } finally fx(click(tree.removeFilterButtonLike.delegate))
    assertEquals("", fx(tree.searchField.text()))
    eventually("all tasks")(Some(shownNames()).filter(_.containsSlice(Seq(s"$tag apple", s"$tag (pear)"))))
    select(item(s"$tag apple").get)
    // Applying with an empty field keeps the selection and shows every cached task.
    fx(click(tree.applyFilterButtonLike.delegate))
    appleStaysSelected()
    assertEquals(fx(WorkflowTaskCache.getCachedObjects().size), shownNames().size)
  }

  @Test def selectionShowsDetailsJobsAndCopiesTheTable(): Unit = {
    val (name, missing) = (unique("details"), "/no/such/details.raw")
    // A second task with two files; its item is expanded before the refresh below.
    val before = post(unique("before details"), Seq("/no/such/b1.raw", "/no/such/b2.raw"))
    post(name, Seq(existingFile, missing))
    val task = awaitStatus(name, "FAILED")
    val failure = s"The input file $missing does not exist."
    assertEquals(name, detail("Name"))
    assertEquals("alice", detail("Owner"))
    assertEquals(s"$existingFile\n$missing", detail("Input files"))
    assertEquals(failure, detail("Errors"))
    // There is one job per input file, and only the missing file's job carries the error.
    assertEquals(Set(existingFile -> None, missing -> Some(failure)), tableRows().map(j => j.inputFile -> j.errorMessage).toSet)

    fx(task.setExpanded(true))
    // Child 1 is the missing file. Selecting it narrows the table to that file's job while the
    // details stay those of its task.
    select(fx(task.getChildren.get(1)))
    assertEquals(Seq(missing), tableRows().map(_.inputFile))
    assertEquals(name, detail("Name"))

    fx(before.setExpanded(true))
    refreshed()
    assertEquals("the file's task is selected again after a refresh", name, selectedName())
    assertEquals(Set(existingFile, missing), tableRows().map(_.inputFile).toSet)

    select(task)
    val tsv = fx(copyWith("Copy table content with headers"))
    val lines = tsv.split("\n").toList
    assertEquals("#\tInput file\tStatus\tCreated on\tMessage", lines.head)
    assertEquals(Set(s"$existingFile\tSUCCEEDED\t", s"$missing\tFAILED\t$failure"),
      lines.tail.map(_.split("\t", -1)).map(c => Seq(c(1), c(2), c(4)).mkString("\t")).toSet)
    // Column 0 is row number 1 or 2, and column 3 is a date shaped like 01/02/03, 04:05:06. The
    // whole text is the failure message.
    assertTrue(tsv, lines.tail.map(_.split("\t", -1)).forall(c => Set("1", "2")(c(0)) && c(3).matches("""\d\d/\d\d/\d\d, \d\d:\d\d:\d\d""")))
    val selectedWithAColumnHidden = fx {
      val table = WorkflowJobDetailsTable.detailsTableView.delegate
      // Column 2 (Status) is hidden while cells of columns 1 and 3 are selected, so the copied
      // header lists only those two. finally makes it visible again for later tests.
      table.getColumns.get(2).setVisible(false)
      try {
        table.getSelectionModel.select(0, table.getColumns.get(1))
        table.getSelectionModel.select(0, table.getColumns.get(3))
        copyWith("Copy selected cell(s) with headers")
      } finally table.getColumns.get(2).setVisible(true)
    }
    assertEquals("Input file\tCreated on", selectedWithAColumnHidden.split("\n").head)

    // a file of a running task, and the empty row of a task without files, give way to their task after a refresh
    for (files <- Seq(Seq("/no/such/r1.raw", "/no/such/r2.raw"), Seq())) {
      val name = unique("refreshed child")
      // With files, the last child is the last file. Without files, it is the task's empty row.
      val task = post(name, files)
      fx { task.setExpanded(true); tree.treeView.delegate.scrollTo(tree.treeView.delegate.getRow(task)) }
      select(fx(task.getChildren.asScala.last))
      refreshed()
      // The selection comes back to the task by name.
      assertEquals(name, selectedName())
    }
  }

  @Test def stopIsRefusedOnCompleteTasksAndKillsRunningOnes(): Unit = {
    val done = unique("stop done")
    post(done, Seq("/no/such/s.raw"))
    awaitStatus(done, "FAILED")
    // The task has ended FAILED, so Stop must be refused with an Error alert.
    press("Stop")
    val refusal = takeAlert()
    assertTrue(refusal, refusal.startsWith("Error\n") && refusal.contains("can't be interrupted since it's not running. (status: FAILED)"))
    // The pause gives any further answer time to appear. Afterwards only the main stage may be
    // showing.
    Thread.sleep(1000)
    assertTrue("no server answer is shown", fx(javafx.stage.Window.getWindows.asScala.forall(w => !w.isShowing || w == GUI.stage.delegate)))

    val running = unique("stop running")
    select(post(running, Seq("/no/such/r.raw")))
    // This relies on the task not having ended yet when it is selected.
    assertEquals("RUNNING", detail("Status"))
    press("Stop")
    val answer = takeAlert()
    assertTrue(answer, answer.startsWith("Task interruption\n") && answer.endsWith(" killed."))
    // Killing it updates the status in the details while the same task stays selected.
    eventually("the killed task")(Some(detail("Status")).filter(_ == "KILLED"))
    assertEquals(running, selectedName())
  }

  @Test def deleteIsAskedThenRemovesTheTask(): Unit = {
    val name = unique("delete")
    post(name, Seq("/no/such/d.raw"))
    awaitStatus(name, "FAILED")
    // fxLater, not fx: Delete asks through GetConfirmationDialog, which waits on the FX thread. fx
    // would block the test thread that has to answer.
    fxLater(pressNow("Delete"))
    assertTrue(answerDialog("No").startsWith("Are you sure?"))
    // The pause lets any wrongful deletion after "No" happen before checking that the task is
    // still there.
    Thread.sleep(500)
    assertTrue(item(name).isDefined)

    fxLater(pressNow("Delete"))
    answerDialog("Yes")
    val answer = takeAlert()
    assertTrue(answer, answer.startsWith("Task deletion\n") && answer.endsWith(" deleted."))
    // A non-empty tree is required, so that a tree caught empty mid-reload doesn't pass as "task
    // gone".
    eventually("the tree without the task")(Some(fx(tree.treeRoot.delegate.getChildren.size)).filter(_ > 0).filter(_ => item(name).isEmpty))
    assertFalse(eventually("the reloaded cache")(Some(WorkflowTaskCache.getCachedObjects()).filter(_.nonEmpty)).exists(_._2.name == name))
    // The server's store is read directly through get_all_docs, to check the deletion there too.
    val stored = TestEnv.get(s"/PWX/msangel/data_store/mongo/${MongoDbCollection.WORKFLOW_TASK_COLLECTION}/get_all_docs")
    assertFalse(stored.json.as[Seq[WorkflowTask]].exists(_.name == name))
  }

  @Test def cloneFillsTheNewTaskTab(): Unit = {
    val name = unique("clone")
    // The operation names the saved parameter set by its id.
    val ops = Seq(PeaklistIdentification(Seq(SearchEngine.MASCOT -> paramSet.getIdAsString())))
    val files = Seq("/no/such/c1.raw", "/no/such/c2.raw")
    select(post(name, files, ops, projectId = Some(1)))
    // Starts from tab 1, so landing on tab 2 can only come from Clone.
    fx(GUI.rootTabPane.selectionModel().select(1))
    press("Clone")
    fx {
      assertEquals(2, GUI.rootTabPane.selectionModel().getSelectedIndex)
      // The clone must refill the owner, the project, the name, the files and the operations from
      // the task.
      assertEquals("alice", DataScheduleSubTab.getSelectedOwner().login)
      assertEquals("Yeast proteome", DataScheduleSubTab.projectBox.selectionModel().getSelectedItem.name)
      assertEquals(name, DataScheduleSubTab.taskNameField.text())
      assertEquals(files, DataScheduleSubTab.inputFilesList.items().toList)
      assertEquals(ops, WorkflowPanel.operations.toList)
    }
  }

  @Test def mascotTaskShowsInTheMsiTreeAndOpensFromTheWorkflowTask(): Unit = {
    val name = unique("mascot")
    runThroughNewTaskTab(name, Seq(existingFile))
    // A Mascot identification also creates an MSI task, listed under the same name with the same
    // file child.
    val msiItem = refreshUntil("the MSI task")(itemIn(MsiHistoryTree, name))
    assertEquals(Seq(new File(existingFile).getName), fx(msiItem.getChildren.asScala.map(_.getValue)))
    // The workflow item's menu must switch to tab 1 and select that very MSI item, which
    // assertSame checks.
    val open = menuItem(eventually(name)(item(name)), "Open Mascot task")
    fx(open.fire())
    assertEquals(1, fx(GUI.rootTabPane.selectionModel().getSelectedIndex))
    assertSame(msiItem, fx(MsiHistoryTree.treeView.delegate.getSelectionModel.getSelectedItem))

    // This task has no Mascot operation, so opening it must fail with an alert that names its
    // number, the part of its value before ":".
    val plain = post(unique("no mascot"), Seq("/no/such/p.raw"))
    val openPlain = menuItem(plain, "Open Mascot task")
    fx(openPlain.fire())
    val alert = takeAlert()
    assertTrue(alert, alert.startsWith("Can't open task\n") && alert.contains(s"task with number = ${fx(plain.getValue).split(":")(0)})"))
  }

  @Test def setUpUrlTabSavesReachableOrConfirmedUrls(): Unit = {
    val file = MSAngelConfigCache.externalConfFile
    val savedFile = Files.readAllBytes(file.toPath)
    // The file bytes, params and both URLs are kept for restoring in finally.
    val (params, prolineUrl, mascotUrl) = (MSAngelConfigCache.getConfigParams(), MSAngelConfigCache.prolineUrl, MSAngelConfigCache.mascotUrl)
    val tab = SetUpUrlTab
    val set = paramSet
    // two Mascot tasks, ended and cached as such
    val mascotTasks = Seq(unique("mascot before URL"), unique("mascot before URL"))
    mascotTasks.foreach(post(_, Seq("/no/such/u.raw"), Seq(PeaklistIdentification(Seq(SearchEngine.MASCOT -> set.getIdAsString())))))
    // Waits until both tasks are cached and every cached MSI task is complete.
    refreshUntil("the ended MSI tasks")(Some(MsiTaskCache.getCachedObjects()).filter(c => mascotTasks.forall(n => c.exists(_._2.name == n)) && c.forall(_._2.isComplete)))
    try {
      fx { tab(new BoundedStage); MascotParamLoader.load(set) }
      // fxLater, because an unreachable URL brings up a question. Answering "No" must leave the
      // label red and the file and cached URL unchanged.
      fxLater { tab.prolineField.text = "http://127.0.0.1:1"; tab.applyButton.fire() }
      assertTrue(answerDialog("No").contains("cannot be reached"))
      assertEquals(Color.RED, fx(tab.prolineLabel.delegate.getTextFill))
      assertEquals(Color.BLACK, fx(tab.mascotLabel.delegate.getTextFill))
      assertArrayEquals(savedFile, Files.readAllBytes(file.toPath))
      assertEquals(prolineUrl, MSAngelConfigCache.prolineUrl)

      // Points at the same test server by address.
      val newMascotUrl = s"http://127.0.0.1:${stub.port}/mascot/cgi"
      // fx is enough here, since URLs that can be reached raise no question.
      fx {
        // Entered with trailing slashes; the file and the cache must then hold them without.
        tab.prolineField.text = stub.url + "/"
        tab.mascotField.text = newMascotUrl + "/"
        tab.applyButton.fire()
      }
      assertEquals(Color.BLACK, fx(tab.prolineLabel.delegate.getTextFill))
      val written = ConfigFactory.parseFile(file)
      assertEquals(stub.url, written.getString("proline-config.url"))
      assertEquals(newMascotUrl, written.getString("mascot-config.url"))
      assertEquals(stub.url, MSAngelConfigCache.prolineUrl)
      assertEquals(newMascotUrl, MSAngelConfigCache.mascotUrl)
      // After the change, the MSI tree must come to list as many tasks as the server stores.
      val storedMsiTasks = TestEnv.get(s"/PWX/msangel/data_store/mongo/${MongoDbCollection.MSI_TASK_COLLECTION}/get_all_docs").json.as[Seq[JsObject]].size
      eventually("every MSI task in the tree")(Some(fx(MsiHistoryTree.treeRoot.delegate.getChildren.size)).filter(_ == storedMsiTasks))
      eventually("the server's Mascot URL")(Some(TestEnv.get(MSAngelRoutes.ServerConfiguration.getConfig).json \ "mascotUrl")
        .filter(_.asOpt[String].contains(newMascotUrl)))
      assertTrue(fx(SearchParamsTab.mascotParamSubTab.content().isInstanceOf[VBox]))
      // The parameter set loaded before the change must still be the one loaded afterwards.
      assertEquals("the loaded parameter set is kept", set.getIdAsString(), fx(MascotParamSubTab.loadedFormOpt.flatMap(_.getIdAsString())))
    } finally {
      // Restores the file, the params, the cache, the tab's initial URLs, the server's Mascot URL
      // and the Mascot form, so later tests run on the original setup.
      Files.write(file.toPath, savedFile)
      MSAngelConfigCache.setConfigParams(params)
      MSAngelConfigCache.createConfigCache()
      tab.initProlineUrl = prolineUrl
      tab.initMascotUrl = mascotUrl
      Await.result(MSAngelServerConfigCache.updateMascotURLOnServerAndCache(mascotUrl), 20.seconds)
      fx {
        tab.prolineField.text = prolineUrl
        tab.mascotField.text = mascotUrl
        SearchParamsTab.updateMascotParamsTab()
        MascotParamLoader.load(set)
      }
    }
  }
}
