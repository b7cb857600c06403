/*
 * Two enumerations of file formats, one for inputs and one for exports. Each has a JSON Format
 * that reads and writes a value by its name, such as "mzDB"; any other name fails to read.
 */
package fr.quarevio.msangel.enums

import play.api.libs.json.{Format, Reads, Writes}

object InputFileFormat extends Enumeration {
  type InputFormat = Value
  val RAW = Value("RAW")
  val WIFF = Value("WIFF")
  val MZDB = Value("mzDB")
  implicit val format: Format[InputFormat] = Format(Reads.enumNameReads(this), Writes.enumNameWrites)
}

object ExportFileFormat extends Enumeration {
  type ExportFormat = Value
  val MGF = Value("MGF")
  val MZDB = Value("mzDB")
  val MZML = Value("mzML")
  implicit val format: Format[ExportFormat] = Format(Reads.enumNameReads(this), Writes.enumNameWrites)
}
