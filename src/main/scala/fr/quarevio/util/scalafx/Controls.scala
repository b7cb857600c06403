package fr.quarevio.util.scalafx

import scalafx.Includes._
import scalafx.geometry.Insets
import scalafx.scene.Node
import scalafx.scene.control.{ComboBox, Label, TextField}
import scalafx.scene.input.KeyEvent
import scalafx.scene.layout.{StackPane, VBox}

/** A ComboBox where typing a letter selects the next item starting with it */
class NavigableComboBox[T] extends ComboBox[T] {
  onKeyReleased = (ke: KeyEvent) => {
    val typed = ke.text.toLowerCase
    val items = this.items().toList
    if (typed.nonEmpty && items.nonEmpty) {
      val from = selectionModel().getSelectedIndex + 1
      val next = (items.indices.drop(from) ++ items.indices.take(from)).find(i => String.valueOf(items(i)).toLowerCase.startsWith(typed))
      next.foreach(selectionModel().select(_))
    }
  }
}

class BoldLabel(text: String) extends Label(text) {
  style = "-fx-font-weight: bold;"
}

/** A TextField that keeps only a decimal number */
class NumericTextField extends TextField {
  text.onChange { (_, oldValue, newValue) =>
    if (newValue != null && !newValue.matches("""\d*(\.\d*)?""")) text = oldValue
  }
  def setValue(value: String): Unit = text = value
}

/** Content in a thin border, under its title */
class TitledBorderPane(title: String, content: Node) extends VBox {
  spacing = 3
  children = Seq(
    new BoldLabel(title),
    new StackPane {
      padding = Insets(10)
      style = "-fx-border-color: lightgray; -fx-border-radius: 4;"
      children = content
    }
  )
}
