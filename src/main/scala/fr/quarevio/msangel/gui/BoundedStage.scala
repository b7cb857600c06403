package fr.quarevio.msangel.gui

import scalafx.Includes._
import scalafx.scene.{Parent, Scene}
import scalafx.stage.{Screen, Stage}

/**
 * A window that stays within the screen.
 */
class BoundedStage extends Stage {

  /**
   * Sets the window's content, then sizes the window to it within the screen's bounds; the first
   * content maximizes the window when maximizeIfNoPrevious is set.
   */
  def setRootContent(root: Parent, maximizeIfNoPrevious: Boolean): Unit = {
    val hadContent = scene() != null && scene().getRoot != null
    if (scene() == null) scene = new Scene
    scene().setRoot(root)
    val bounds = Screen.primary.visualBounds
    maxWidth = bounds.width
    maxHeight = bounds.height
    if (maximizeIfNoPrevious && !hadContent) {
      maximized = true
    } else {
      sizeToScene()
      centerOnScreen()
    }
  }
}
