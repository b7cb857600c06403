/*
 * Enumerations used in the server's messages, most of them with Play JSON formats that read and
 * write a value by its name. Values built as Value("...") take that string as their name, so it is
 * what withName looks up. FileConversionTool instead uses case objects carrying a display name,
 * with a lookup over its values list.
 */
package fr.quarevio.msangel.om

import play.api.libs.json._

object TaskStatus extends Enumeration {
  /**
   * isComplete counts neither MONITORING_ERROR nor PENDING and RUNNING as complete.
   */
  val PENDING, RUNNING, SUCCEEDED, FAILED, MONITORING_ERROR, KILLED = Value
  /** A task or job is complete once it has succeeded, failed or been killed */
  def isComplete(status: Value): Boolean = status == SUCCEEDED || status == FAILED || status == KILLED
  /**
   * A status is read only from its exact name, e.g. "FAILED"; any other string gives a JsError.
   */
  implicit val format: Format[Value] = Format(Reads.enumNameReads(this), Writes.enumNameWrites)
}

object SearchEngine extends Enumeration {
  val MASCOT, OMSSA = Value
  implicit val format: Format[Value] = Format(Reads.enumNameReads(this), Writes.enumNameWrites)
}

/** Each value's name is the name of its collection in the document store */
object MongoDbCollection extends Enumeration {
  val WORKFLOW_TASK_COLLECTION = Value("workflow_tasks")
  val MSI_TASK_COLLECTION = Value("msi_tasks")
  val WORKFLOW_JOB_COLLECTION = Value("workflow_jobs")
  val MSI_SEARCH_COLLECTION = Value("msi_searches")
  val WORKFLOW_COLLECTION = Value("workflows")
  val MSI_SEARCH_FORM_COLLECTION = Value("msi_search_forms")
  val USER_COLLECTION = Value("users")
}

/** Each value's name is the name of its UDS table */
object UdsDbTable extends Enumeration {
  val INSTRUMENT = Value("instrument")
  val INSTRUMENT_CONFIG = Value("instrument_config")
  val PEAKLIST_SOFTWARE = Value("peaklist_software")
  val PROT_MATCH_DECOY_RULE = Value("protein_match_decoy_rule")
  val PROJECT = Value("project")
  /**
   * Lets a JSON string stand where a table value is expected: as[String] throws on a non-string,
   * and withName throws NoSuchElementException for an unknown name.
   */
  implicit def mapJsValueToUdsDbTableValue(jsValue: JsValue): Value = withName(jsValue.as[String])
}

object DecoyStrategy extends Enumeration {
  val NO_DECOY, SEPARATED, CONCATENATED = Value
  implicit val format: Format[Value] = Format(Reads.enumNameReads(this), Writes.enumNameWrites)
}

object ProlineDataFileFormat extends Enumeration {
  val MASCOT, OMSSA = Value
  implicit val format: Format[Value] = Format(Reads.enumNameReads(this), Writes.enumNameWrites)
}

object ProlineManagedDirectoryType extends Enumeration {
  val RAW_FILES = Value("raw_files")
  val MZDB_FILES = Value("mzdb_files")
  val RESULT_FILES = Value("result_files")
}

/** The conversion tools, as a sealed-trait enumeration */
object FileConversionTool {
  sealed abstract class EnumVal(val name: String) { override def toString: String = name }
  case object MSCONVERT extends EnumVal("msconvert")
  case object MS_DATA_CONVERTER extends EnumVal("MS Data Converter")
  case object EXTRACT_MSN extends EnumVal("extract_msn")
  case object RAW2MZDB extends EnumVal("raw2mzDB")
  case object MZDB_ACCESS extends EnumVal("mzdb-access")
  val values: Seq[EnumVal] = Seq(MSCONVERT, MS_DATA_CONVERTER, EXTRACT_MSN, RAW2MZDB, MZDB_ACCESS)
  /**
   * Reads match the exact display name, so "raw2mzDB" gives RAW2MZDB while "RAW2MZDB" fails with a
   * JsError; writes give that same display name.
   */
  implicit val format: Format[EnumVal] = Format(
    Reads[EnumVal](_.validate[String].flatMap(s => values.find(_.name == s).map(JsSuccess(_)).getOrElse(JsError(s"unknown tool $s")))),
    Writes[EnumVal](t => JsString(t.name))
  )
}
