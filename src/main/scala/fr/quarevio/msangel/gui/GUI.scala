/*
 * Starts the program: it loads the configuration cache, builds the main window with four history
 * and task tabs under a Setup menu, then fills the user, UDS and search-form caches and refreshes
 * the workflow history. A timeline then repeats that refresh at the configured period. The nested
 * app object holds one actor system and one web-service client, which other code uses through
 * GUI.app.WS. stopApp closes both. The Setup dialog is built again each time it is opened, and its
 * tabs load their server data when they are selected.
 */
package fr.quarevio.msangel.gui

import java.net.InetAddress

import akka.actor.ActorSystem
import akka.stream.ActorMaterializer
import com.typesafe.scalalogging.LazyLogging
import fr.quarevio.msangel.gui.component.menu.{SetUpConversionToolPathTab, SetUpProlineMountPointsTab, SetUpUrlTab}
import fr.quarevio.msangel.gui.component.task.creation.{NewTaskTab, SearchParamsTab}
import fr.quarevio.msangel.gui.component.task.history.msi.MsiTaskHistoryTab
import fr.quarevio.msangel.gui.component.task.history.workflow.WorkflowTaskHistoryTab
import fr.quarevio.msangel.gui.dal.cache.{MSAngelConfigCache, MongoUserCache, MsiSearchFormCache, UdsCache}
import fr.quarevio.msangel.gui.resource.IconResource
import fr.quarevio.msangel.om.MSAngelRoutes
import fr.quarevio.util.scalafx.ShowAlert
import play.api.libs.ws.ning.NingWSClient

import scala.concurrent.Await
import scala.concurrent.duration.FiniteDuration
import scala.util.control.NonFatal
import scalafx.Includes._
import scalafx.animation.{KeyFrame, Timeline}
import scalafx.application.JFXApp
import scalafx.scene.Scene
import scalafx.scene.control.Alert.AlertType
import scalafx.scene.control.TabPane.TabClosingPolicy
import scalafx.scene.control._
import scalafx.scene.image.Image
import scalafx.scene.layout.BorderPane
import scalafx.stage.Modality
import scalafx.util.Duration
import scalaj.http.{Http, HttpOptions}

/**
 * The program's start: the main window, with the Setup menu and the tabs.
 */
object GUI extends JFXApp with LazyLogging {

  /** What the caches use before and without the window */
  object app {
    /**
     * The client's materializer runs on this actor system, so both live exactly as long as the
     * application does.
     */
    private val actorSystem = ActorSystem("msangel")
    val WS: NingWSClient = NingWSClient()(ActorMaterializer()(actorSystem))

    /** True unless the server's host name is this machine's, and it answers within spentTimeLimit */
    def notOnServerMachine(spentTimeLimit: FiniteDuration): Boolean = try {
      // Await blocks the calling thread for at most spentTimeLimit, and a timeout throws, which
      // the catch below turns into true. For example, with a limit of 2 seconds and a server that
      // answers in 5, the result is true.
      val resp = Await.result(WS.url(MSAngelConfigCache.prolineUrl + MSAngelRoutes.StaticResource.getHostname).get(), spentTimeLimit)
      // The body is trimmed so that a trailing newline still matches. If the server answers
      // "host1" and this machine is "host1", the result is false.
      resp.status != 200 || resp.body.trim != InetAddress.getLocalHost.getHostName
    } catch {
      // Any non-fatal failure counts as not being on the server machine: an unreachable server, a
      // timeout or an unknown local host.
      case NonFatal(e) => logger.warn("Can't get the server's host name: " + e); true
    }

    def close(): Unit = {
      // The client is closed before the actor system it depends on is terminated.
      WS.close()
      actorSystem.terminate()
    }
  }

  /** True when the URL answers HTTP 200 within the configured timeouts; with showAlert, an alert tells which */
  def testHttpConnection(url: String, showAlert: Boolean = false): Boolean = {
    // This is a blocking GET whose connect and read timeouts, in milliseconds, come from the
    // config cache. Only status 200 counts as reachable, so 404 or 302 gives false.
    val isReachable = try {
      Http(url)
        .option(HttpOptions.connTimeout(MSAngelConfigCache.connTimeout))
        .option(HttpOptions.readTimeout(MSAngelConfigCache.readTimeout))
        .asString.code == 200
    } catch {
      // Connection errors and timeouts are logged and give false instead of propagating.
      case NonFatal(e) => logger.warn(s"$url can't be reached: $e"); false
    }
    if (showAlert) {
      if (isReachable) ShowAlert("Connection test", s"$url answered.", AlertType.Information)
      else ShowAlert.error("Connection test", s"$url can't be reached.")
    }
    isReachable
  }

  // This must run before the window, the caches and the timeline below, because the URLs, timeouts
  // and refresh period are read from it.
  MSAngelConfigCache.createConfigCache()

  /**
   * This is public because the workflow history selects tab index 1 here to reach the MSI history,
   * so the order of these tabs matters.
   */
  val rootTabPane = new TabPane {
    tabClosingPolicy = TabClosingPolicy.UNAVAILABLE
    tabs = Seq(
      new Tab { text = "Workflow history"; content = WorkflowTaskHistoryTab() },
      new Tab { text = "MSI history"; content = MsiTaskHistoryTab() },
      new Tab { text = "New task"; content = NewTaskTab() },
      new Tab { text = "Search parameters"; content = SearchParamsTab() }
    )
  }

  stage = new JFXApp.PrimaryStage {
    title = "MSAngel"
    // The icon is read from the classpath through the resource path held in IconResource.
    icons += new Image(getClass.getResourceAsStream(IconResource.MSANGEL))
    scene = new Scene(1100, 800) {
      root = new BorderPane {
        top = new MenuBar {
          menus = Seq(new Menu("Setup") {
            items = Seq(new MenuItem("Setup...") { onAction = handle { _openSetupDialog() } })
          })
        }
        center = rootTabPane
      }
    }
  }

  // The caches are filled only after the primary stage exists. The history refresh then gives the
  // first view, before the timer takes over.
  MongoUserCache.updateAllUsers()
  UdsCache.updateAllObjects()
  MsiSearchFormCache.updateCache()
  WorkflowTaskHistoryTab.refreshHistoryTrees()

  val autoRefreshTimeline = new Timeline {
    cycleCount = Timeline.Indefinite
    // Duration is in milliseconds, so autoRefresh is taken as seconds: a value of 30 becomes 30000
    // ms. onFinished fires at the end of each cycle, and Indefinite repeats the cycle until the
    // application stops.
    keyFrames = KeyFrame(Duration(MSAngelConfigCache.autoRefresh * 1000), onFinished = handle { WorkflowTaskHistoryTab.refreshHistoryTrees() })
  }
  autoRefreshTimeline.play()

  /**
   * The shared HTTP client and actor system are released when JavaFX stops the application.
   */
  override def stopApp(): Unit = app.close()

  /** The setup dialog: each tab's content is built from the server when the tab is shown */
  private def _openSetupDialog(): Unit = {
    // The dialog is modal to the main window and is bounded to the screen by BoundedStage.
    val dialog = new BoundedStage {
      title = "Setup"
      initModality(Modality.WindowModal)
      initOwner(stage)
    }
    val setupTabs = Seq(
      new Tab {
        text = "Server URLs"
        content = SetUpUrlTab(dialog)
      },
      new Tab {
        text = "Proline mount points"
        content = SetUpProlineMountPointsTab(dialog)
        // onSelectionChanged fires on both selection and deselection, so the selected() check
        // rebuilds the content only when the tab is shown, each time from a new mount-point
        // request.
        onSelectionChanged = handle { if (selected()) SetUpProlineMountPointsTab.onShowingBuildContent(SetUpProlineMountPointsTab.getFutureMountPointsMap()) }
      },
      new Tab {
        text = "Conversion tools"
        content = SetUpConversionToolPathTab(dialog)
        onSelectionChanged = handle { if (selected()) SetUpConversionToolPathTab.onShowingBuildContent() }
      }
    )
    // Passing false means the dialog is sized to its tabs and centered rather than maximized.
    dialog.setRootContent(new TabPane {
      tabClosingPolicy = TabClosingPolicy.UNAVAILABLE
      tabs = setupTabs
    }, maximizeIfNoPrevious = false)
    // Blocks until the dialog is closed.
    dialog.showAndWait()
  }
}
