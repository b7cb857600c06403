package fr.quarevio.msangel.gui

import java.nio.file.Files
import java.util.concurrent.{Callable, FutureTask, TimeUnit}

import com.typesafe.config.ConfigFactory
import fr.quarevio.msangel.gui.dal.cache.MSAngelConfigCache
import javafx.event.Event
import javafx.scene.Node
import javafx.scene.control.{Button, DialogPane}
import javafx.scene.input.{MouseButton, MouseEvent}
import javafx.stage.Window
import play.api.libs.json.JsValue
import stubs.ProlineServerStub

import scala.collection.JavaConverters._
import scala.concurrent.Await
import scala.concurrent.duration._
import scalafx.application.Platform

/**
 * The stand-in server started in-process on a free port, and the program started against it.
 */
object TestEnv {

  lazy val stub: ProlineServerStub = {
    val server = ProlineServerStub.start(0, delaySeconds = 2, dataDir = Files.createTempDirectory("msangel-stub").toFile)
    MSAngelConfigCache.setConfigParams(ConfigFactory.parseString(
      s"""proline-config.url = "${server.url}"
         |mascot-config.url = "${server.url}/mascot/cgi"""".stripMargin))
    MSAngelConfigCache.createConfigCache()
    val gui = new Thread(new Runnable { def run(): Unit = GUI.main(Array()) })
    gui.setDaemon(true)
    gui.start()
    eventually("the main window") { Option(GUI.stage).filter(stage => fx(stage.showing())) }
    server
  }

  def start(): ProlineServerStub = stub

  /** Runs f on the FX thread and waits for its result */
  def fx[T](f: => T): T = {
    val task = new FutureTask[T](new Callable[T] { def call(): T = f })
    Platform.runLater(task)
    task.get(60, TimeUnit.SECONDS)
  }

  /** A mouse click 5 pixels into the node, on the FX thread: press, release and click */
  def click(node: Node): Unit = {
    val at = node.localToScene(5, 5)
    Seq(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED).foreach(kind => Event.fireEvent(node, new MouseEvent(kind,
      at.getX, at.getY, 5, 5, MouseButton.PRIMARY, 1, false, false, false, false, kind == MouseEvent.MOUSE_PRESSED, false, false, false, false, true, null)))
  }

  /** Runs f on the FX thread without waiting, for what opens a modal window */
  def fxLater(f: => Unit): Unit = Platform.runLater(f)

  def eventually[T](what: String, timeout: Duration = 20.seconds)(f: => Option[T]): T = {
    val end = System.currentTimeMillis + timeout.toMillis
    var result = f
    while (result.isEmpty && System.currentTimeMillis < end) {
      Thread.sleep(100)
      result = f
    }
    result.getOrElse(throw new AssertionError(s"Timed out waiting for $what"))
  }

  private def _showingDialog(): Option[DialogPane] = fx {
    Window.getWindows.asScala.filter(_.isShowing).map(_.getScene.getRoot).collectFirst { case pane: DialogPane => pane }
  }

  /** Waits for a dialog, presses its button with that text, and gives the dialog's header and content */
  def answerDialog(buttonText: String): String = {
    val pane = eventually("a dialog")(_showingDialog())
    fx {
      val button = pane.getButtonTypes.asScala.map(pane.lookupButton).collectFirst { case b: Button if b.getText == buttonText => b }.get
      button.fire()
      pane.getHeaderText + "\n" + pane.getContentText
    }
  }

  /** Waits for an alert and closes it; gives its header and content */
  def takeAlert(): String = answerDialog("OK")

  /** Posts to a route of the stand-in and waits for its answer */
  def post(route: String, body: JsValue) = Await.result(GUI.app.WS.url(stub.url + route).post(body), 20.seconds)
  def get(route: String) = Await.result(GUI.app.WS.url(stub.url + route).get(), 20.seconds)
}
