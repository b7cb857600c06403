package fr.quarevio.util.scalafx

import java.io.File

import scalafx.Includes._
import scalafx.scene.Node
import scalafx.scene.control.{Button, Control}
import scalafx.scene.image.{Image, ImageView}
import scalafx.scene.input.{Clipboard, ClipboardContent, KeyCode, KeyEvent}
import scalafx.scene.layout.{GridPane, Priority, Region}
import scalafx.stage.FileChooser
import scalafx.stage.FileChooser.ExtensionFilter

object ScalaFxUtils {

  def newImageView(path: String): ImageView = new ImageView(new Image(getClass.getResourceAsStream(path)))

  def fireIfEnterPressed(button: Button, ke: KeyEvent): Unit = if (ke.code == KeyCode.Enter) button.fire()

  /** A horizontal gap of width (or spacing) pixels; with neither, it grows up to maxW */
  def newHSpacer(width: Double = 0, maxW: Double = Double.MaxValue, spacing: Double = 0): Region = {
    val w = math.max(width, spacing)
    new Region {
      minWidth = w
      maxWidth = if (w > 0) w else maxW
      hgrow = Priority.Always
    }
  }

  /** A vertical gap of at least height pixels, and at most maxH (height when not given) */
  def newVSpacer(height: Double = 0, maxH: Double = -1): Region = {
    val (min, max) = (height, if (maxH >= 0) maxH else if (height > 0) height else Double.MaxValue)
    new Region {
      minHeight = min
      maxHeight = max
      vgrow = Priority.Always
    }
  }

  /** The chosen files, none when the chooser is dismissed */
  def browseFile(title: String, initialFileName: String, extensionFilters: Seq[ExtensionFilter],
                 initialExtensionFiltersIdx: Int, multiple: Boolean = false): Seq[File] = {
    val chooser = new FileChooser
    chooser.title = title
    chooser.extensionFilters ++= extensionFilters.map(_.delegate)
    if (extensionFilters.nonEmpty) chooser.selectedExtensionFilter = extensionFilters(initialExtensionFiltersIdx)
    val initialFile = new File(Option(initialFileName).getOrElse(""))
    if (initialFile.getParentFile != null && initialFile.getParentFile.isDirectory) {
      chooser.initialDirectory = initialFile.getParentFile
      chooser.initialFileName = initialFile.getName
    }
    if (multiple) Option(chooser.showOpenMultipleDialog(null)).map(_.toSeq).getOrElse(Seq())
    else Option(chooser.showOpenDialog(null)).toSeq
  }

  def copyToClipboard(s: String): Unit = {
    val content = new ClipboardContent()
    content.putString(s)
    Clipboard.systemClipboard.content = content
  }

  /** Each control goes to (column, row) over (column span, row span) */
  def setNodeSeqConstraints5(nodes: Seq[(Control, Int, Int, Int, Int)]): Unit = nodes.foreach {
    case (node, col, row, colSpan, rowSpan) => GridPane.setConstraints(node, col, row, colSpan, rowSpan)
  }

  def createGridContent5(nodes: Seq[(Control, Int, Int, Int, Int)]): Seq[Node] = nodes.map(_._1)
}
