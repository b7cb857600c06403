/*
 * Shows JavaFX alerts and yes/no confirmations from any thread. ShowAlert queues a non-blocking
 * alert onto the FX thread. GetConfirmationDialog wraps a modal confirmation in a FutureTask, runs
 * it on the FX thread, and then blocks the caller until the user answers.
 */
package fr.quarevio.util.scalafx

import java.util.concurrent.{Callable, FutureTask}

import scalafx.application.Platform
import scalafx.scene.control.{Alert, ButtonType}
import scalafx.scene.control.Alert.AlertType

object ShowAlert {

  /** Shown on the FX thread, whatever the calling thread */
  def apply(title: String, content: String, alertType: AlertType): Unit = Platform.runLater {
    val alert = new Alert(alertType)
    alert.title = title
    alert.headerText = title
    alert.contentText = content
    alert.resizable = true
    alert.show()
  }

  def error(title: String, content: String): Unit = apply(title, content, AlertType.Error)

  def warning(title: String, content: String): Unit = apply(title, content, AlertType.Warning)
}

object GetConfirmationDialog {

  /** True when the user answers with yesLabel; the dialog waits on the FX thread, whatever the calling thread */
  def apply(title: String, message: String, yesLabel: ButtonType = ButtonType.Yes, initialValue: ButtonType = ButtonType.Yes): Boolean = {
    val ask = new FutureTask[Boolean](new Callable[Boolean] { def call(): Boolean = {
      val alert = new Alert(AlertType.Confirmation)
      alert.title = title
      alert.headerText = title
      alert.contentText = message
      alert.buttonTypes = Seq(yesLabel, ButtonType.No)
      for (buttonType <- alert.buttonTypes) {
        // Only the button equal to initialValue becomes the default, so Enter picks it. The
        // comparison uses delegate because buttonTypes yields the JavaFX ButtonType values.
        alert.dialogPane().lookupButton(buttonType).asInstanceOf[javafx.scene.control.Button].setDefaultButton(buttonType == initialValue.delegate)
      }
      alert.showAndWait().contains(yesLabel)
    }})
    // On the FX thread the task runs in place. If it were queued there, get() would wait for work
    // stuck behind the very thread that is waiting.
    if (Platform.isFxApplicationThread) ask.run() else Platform.runLater(ask)
    ask.get()
  }
}
