/*
 * Shows a task as a grid of bold names and wrapping values, one row each. Subclasses give the
 * names and matching values in the same order. The labels and the grid are lazy so that subclass
 * vals exist before they are read.
 */
package fr.quarevio.msangel.gui.component.task.history

import scalafx.geometry.Insets
import scalafx.scene.control.Label
import scalafx.scene.layout.GridPane

/**
 * The shown task's fields, a name and a value each.
 */
abstract class AbstractTaskDetailsArea[T] {

  protected def fieldNames: Seq[String]
  protected def fieldValues(task: T): Seq[String]

  private lazy val _valueLabels = fieldNames.map(_ => new Label { wrapText = true })

  lazy val area = new GridPane {
    hgap = 10
    vgap = 4
    padding = Insets(5)
    for ((name, row) <- fieldNames.zipWithIndex) {
      add(new Label(name + " :") { style = "-fx-font-weight: bold;" }, 0, row)
      add(_valueLabels(row), 1, row)
    }
  }

  def apply(): GridPane = area

  /**
   * zip stops at the shorter list, so extra values are ignored and rows without a value keep their
   * old text.
   */
  def showTask(task: T): Unit = _valueLabels.zip(fieldValues(task)).foreach { case (label, value) => label.text = value }

  def clear(): Unit = _valueLabels.foreach(_.text = "")
}
