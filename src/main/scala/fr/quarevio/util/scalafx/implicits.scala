/*
 * Implicit conversions let a Seq serve as an ObservableBuffer and a TextField as its text, plus an
 * e-mail shape check.
 */
package fr.quarevio.util.scalafx

import scalafx.collections.ObservableBuffer
import scalafx.scene.control.TextField

object implicits {

  implicit def seq2ObservableBuffer[T](seq: Seq[T]): ObservableBuffer[T] = ObservableBuffer(seq)

  implicit def textField2String(textField: TextField): String = textField.text()

  implicit class TextFieldWithEMail(textField: TextField) {
    def textIsEMail: Boolean = textField.text().matches("""[^@\s]+@[^@\s]+\.[^@\s]+""")
  }
}
