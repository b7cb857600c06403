package fr.quarevio.util.scala

import scala.collection.mutable.ArrayBuffer

/**
 * The result of a form check: success until a failure is set or an error added.
 */
class CheckResult(val code: Option[Int] = None, var success: Boolean = true) {

  private val _errors = ArrayBuffer[String]()

  def isFailure: Boolean = !success

  def setFailure(): Unit = success = false

  def addError(msg: String): Unit = {
    _errors += msg
    setFailure()
  }

  def getErrorString(): String = _errors.mkString("\n")
}
