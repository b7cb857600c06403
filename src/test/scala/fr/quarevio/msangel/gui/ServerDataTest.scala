/*
 * JUnit tests of the GUI's caches and services against the server that TestEnv starts once for the
 * class. They check that the user, project and software caches fill from the store, and that the
 * task caches fill after tasks are posted to the run route. They also check that a changed server
 * setting reads back, that RemoteFileBrowser requests the two expected URLs, and that direct and
 * proxied MascotServerConnection give equal parameters.
 */
package fr.quarevio.msangel.gui

import java.io.ByteArrayOutputStream

import fr.quarevio.msangel.gui.TestEnv._
import fr.quarevio.msangel.gui.dal.WorkflowTaskHistoryManager
import fr.quarevio.msangel.gui.dal.cache._
import fr.quarevio.msangel.gui.searchengine.mascot.{MascotServerConnection, MascotServerDirectConnection, MascotServerProxiedConnection}
import fr.quarevio.msangel.om.workflow.{Workflow, WorkflowTask}
import fr.quarevio.msangel.om.MSAngelRoutes
import fr.quarevio.util.scalafx.RemoteFileBrowser
import org.junit.Assert._
import org.junit.{BeforeClass, Test}
import play.api.libs.json.Json

import scala.concurrent.Await
import scala.concurrent.duration._

object ServerDataTest {
  @BeforeClass def startServer(): Unit = TestEnv.start()
}

/** The caches, the history managers and the Mascot connection, against the stand-in */
class ServerDataTest {

  @Test def cachesAreFilledFromTheStore(): Unit = {
    // This user owns the tasks posted below and keys the project lookups; .get fails the test if
    // no user has that login.
    val alice = MongoUserCache.updateAllUsersNow().map(_._2).find(_.login == "alice").get
    UdsCache.updateAllObjectsNow()
    assertEquals(Seq("Phosphosites", "Yeast proteome"), ProlineProjectCache.getByOwner(alice).map(_._2.name).sorted)
    assertEquals(Seq(1L, 2L), ProlineProjectCache.getByOwner(alice).map(_._2).find(_.name == "Yeast proteome").get.membersIds)
    assertTrue(PeaklistSoftwareCache.getSoftwareListSortedByName().exists(_._2.toString == "Proline 1.0"))

    def run(name: String) = post(MSAngelRoutes.Task.run, Json.toJson(WorkflowTask(name = name, ownerMongoId = alice.mongoId,
      projectId = None, inputFiles = Seq("/no/such/a.raw", "/no/such/b.raw"), workflow = Workflow(Seq()))))
    run("first cached")
    // an empty cache is filled whole (get_all_docs), then only from the first pending task on (get_docs_since)
    Await.result(WorkflowTaskHistoryManager.updateCaches(), 20.seconds)
    run("second cached")
    // The second update must see the task posted after the first. Destructuring to a two-element
    // List fails if updateCaches gives any other count, and the first element holds the tasks.
    val List(tasks, _) = Await.result(WorkflowTaskHistoryManager.updateCaches(), 20.seconds)
    assertTrue(tasks.map(_._2.asInstanceOf[WorkflowTask].name).contains("second cached"))
    val (taskId, task) = WorkflowTaskCache.getCachedObjects().find(_._2.name == "first cached").get
    assertEquals(Seq("/no/such/a.raw", "/no/such/b.raw"),
      WorkflowJobCache.updateAllJobsForTaskNow(taskId).map(_._2.inputFile).sorted)
    // The job ids stored on the task must equal the keys the job cache holds for it, whatever
    // their order.
    assertEquals(task.workflowJobIds.toSet, WorkflowJobCache.getAllJobsForTask(taskId).map(_._1).toSet)
  }

  @Test def serverConfigIsWrittenAndReadBack(): Unit = {
    // Only raw2mzdbPath changes, on a copy of the freshly read config. Calling updateCacheNow
    // again then re-reads the value that was written.
    val config = MSAngelServerConfigCache.updateCacheNow().copy(raw2mzdbPath = Some("/opt/raw2mzdb.exe"))
    Await.result(MSAngelServerConfigCache.updateConfigOnServerAndCache(config), 20.seconds)
    assertEquals(Some("/opt/raw2mzdb.exe"), MSAngelServerConfigCache.updateCacheNow().raw2mzdbPath)
  }

  @Test def remoteFileBrowserAsksForTheDirectoriesAndTheContentOfAPath(): Unit = {
    val printed = new ByteArrayOutputStream
    // The browser's requests are taken from what it prints. Console.withOut captures that output,
    // and the pattern picks the address out of each "(url,<address>)".
    Console.withOut(printed) { RemoteFileBrowser("Raw files", "?alias=raw_data&path=", Array(), multiSelect = false, () => ()) }
    val urls = """\(url,(\S+)\)""".r.findAllMatchIn(printed.toString).map(_.group(1)).toList
    // One request goes for the alias's directories, then one for the path's content, and both
    // carry the same query.
    assertEquals(List("get_dir_by_alias", "get_dir_content").map(TestEnv.stub.url + "/PWX/proline/" + _ + "?alias=raw_data&path="), urls)
  }

  @Test def mascotParametersComeDirectlyOrThroughTheServer(): Unit = {
    val direct = MascotServerConnection(MSAngelConfigCache.mascotUrl)
    assertTrue(direct.isInstanceOf[MascotServerDirectConnection])
    val proxied = MascotServerConnection("http://localhost:1/mascot/cgi")
    assertTrue(proxied.isInstanceOf[MascotServerProxiedConnection])
    val params = direct.getMascotParams()
    assertTrue(params("DB").nonEmpty)
    assertTrue(params("ReportNumberChoices").contains("AUTO"))
    // Equal maps from both kinds of connection show that the proxied route reaches the same
    // parameters.
    assertEquals(params, proxied.getMascotParams())
  }
}
