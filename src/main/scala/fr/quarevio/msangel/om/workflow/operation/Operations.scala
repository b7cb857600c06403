/*
 * Describes the workflow operations and how they map to JSON. Four operation classes share the
 * IWorkflowOperation trait, which carries three optional follow-up events. The trait's format tags
 * each written operation with a "type" field taken from its class name and dispatches on that
 * field when reading, so a Workflow's mixed list survives a round trip. The (input, output) format
 * pairs and the search engine pairs are written as small named objects rather than as JSON arrays.
 */
package fr.quarevio.msangel.om.workflow.operation

import fr.quarevio.msangel.enums.ExportFileFormat.ExportFormat
import fr.quarevio.msangel.enums.InputFileFormat.InputFormat
import fr.quarevio.msangel.om.{DecoyStrategy, FileConversionTool, ProlineDataFileFormat, SearchEngine}
import fr.quarevio.msangel.om.workflow.PeaklistSoftware
import play.api.libs.functional.syntax._
import play.api.libs.json._

/**
 * An operation of a workflow, with the follow-up events to run once it is done.
 */
trait IWorkflowOperation {
  /**
   * These are vars so the follow-up events can be set on an operation after it is built; each case
   * class overrides them with its own var parameters.
   */
  var emailNotification: Option[EMailNotification]
  var cmdLineExecution: Option[CmdLineExecution]
  var webServiceCall: Option[WebServiceCall]
}

object IWorkflowOperation {
  /** Each operation is written with its class name under "type", so a list of mixed operations reads back whole */
  implicit val format: Format[IWorkflowOperation] = Format(
    Reads[IWorkflowOperation](js => (js \ "type").validate[String].flatMap {
      // The tag must equal one of these class names exactly; a missing or non-string type fails
      // the read before any case is tried.
      case "FileConversion" => js.validate[FileConversion]
      case "PeaklistIdentification" => js.validate[PeaklistIdentification]
      case "ProlineImport" => js.validate[ProlineImport]
      case "Quantitation" => js.validate[Quantitation]
      case other => JsError(s"unknown operation type $other")
    }),
    Writes[IWorkflowOperation] { op =>
      val js = op match {
        case o: FileConversion => Json.toJson(o)(FileConversion.format)
        case o: PeaklistIdentification => Json.toJson(o)(PeaklistIdentification.format)
        case o: ProlineImport => Json.toJson(o)(ProlineImport.format)
        case o: Quantitation => Json.toJson(o)(Quantitation.format)
      }
      // The simple class name matches the read cases above, e.g. a PeaklistIdentification is
      // written with "type": "PeaklistIdentification". Renaming a class therefore changes the tag
      // and stops JSON written earlier from being read.
      js.as[JsObject] + ("type" -> JsString(op.getClass.getSimpleName))
    }
  )
}

case class EMailNotification(emailAdress: String)
object EMailNotification { implicit val format: Format[EMailNotification] = Json.format[EMailNotification] }

case class CmdLineExecution(cmdLine: String)
object CmdLineExecution { implicit val format: Format[CmdLineExecution] = Json.format[CmdLineExecution] }

case class WebServiceCall(url: String, httpMethod: String, body: Option[String])
object WebServiceCall { implicit val format: Format[WebServiceCall] = Json.format[WebServiceCall] }

/**
 * A conversion tool in one version: the (input, output) formats it converts, and the peaklist
 * software its output files come from.
 */
case class ConversionToolConfig(
  tool: IFileConversionTool.EnumVal,
  toolVersion: Option[String],
  formatMappings: Seq[(InputFormat, ExportFormat)],
  peaklistSoftware: Option[PeaklistSoftware]
) {
  def getFormatMappings: Seq[(InputFormat, ExportFormat)] = formatMappings
}

object ConversionToolConfig {
  /**
   * Writes each pair as {"input": ..., "output": ...} instead of a two-element array. It is
   * private and implicit so that the macro format below uses it for formatMappings.
   */
  private implicit val mappingFormat: Format[(InputFormat, ExportFormat)] = (
    (__ \ "input").format[InputFormat] and (__ \ "output").format[ExportFormat]
  )((i: InputFormat, o: ExportFormat) => (i, o), identity[(InputFormat, ExportFormat)])
  implicit val format: Format[ConversionToolConfig] = Json.format[ConversionToolConfig]
}

trait IFileConversionTool {
  def getConfigTemplate: ConversionToolConfig
}

object IFileConversionTool {
  /**
   * An alias of FileConversionTool.EnumVal; ConversionToolConfig.tool is declared with it.
   */
  type EnumVal = FileConversionTool.EnumVal
}

case class FileConversion(
  config: ConversionToolConfig,
  inputFileFormat: InputFormat,
  outputFileFormat: ExportFormat,
  var emailNotification: Option[EMailNotification] = None,
  var cmdLineExecution: Option[CmdLineExecution] = None,
  var webServiceCall: Option[WebServiceCall] = None
) extends IWorkflowOperation

object FileConversion { implicit val format: Format[FileConversion] = Json.format[FileConversion] }

/**
 * Identification of the peaklists, each search engine with the id of its saved parameter set.
 */
case class PeaklistIdentification(
  searchEnginesWithFormIds: Seq[(SearchEngine.Value, Option[String])],
  var emailNotification: Option[EMailNotification] = None,
  var cmdLineExecution: Option[CmdLineExecution] = None,
  var webServiceCall: Option[WebServiceCall] = None
) extends IWorkflowOperation

object PeaklistIdentification {
  /**
   * Uses the same pattern for engine and form id pairs: {"searchEngine": ..., "searchFormId":
   * ...}. searchFormId is left out when None, and read as None when it is absent or null.
   */
  private implicit val searchEngineFormat: Format[(SearchEngine.Value, Option[String])] = (
    (__ \ "searchEngine").format[SearchEngine.Value] and (__ \ "searchFormId").formatNullable[String]
  )((se: SearchEngine.Value, id: Option[String]) => (se, id), identity[(SearchEngine.Value, Option[String])])
  implicit val format: Format[PeaklistIdentification] = Json.format[PeaklistIdentification]
}

case class ProlineImport(
  instrumentConfigId: Long,
  peaklistSoftwareId: Long,
  decoyStrategy: DecoyStrategy.Value,
  dataFileFormat: ProlineDataFileFormat.Value,
  protMatchDecoyRuleId: Option[Long],
  importerProperties: collection.Map[String, String],
  autoMapRawFiles: Boolean,
  var emailNotification: Option[EMailNotification] = None,
  var cmdLineExecution: Option[CmdLineExecution] = None,
  var webServiceCall: Option[WebServiceCall] = None
) extends IWorkflowOperation

object ProlineImport {
  private implicit val propertiesFormat: Format[collection.Map[String, String]] =
    // Gives the general collection.Map field its own format: reading takes an object of strings,
    // and any non-string value fails; writing gives one JSON string per entry.
    Format(Reads.mapReads[String].map(m => m), Writes[collection.Map[String, String]](m => JsObject(m.mapValues(JsString(_)).toSeq)))
  implicit val format: Format[ProlineImport] = Json.format[ProlineImport]
}

case class Quantitation(
  name: String,
  parameters: JsObject,
  var emailNotification: Option[EMailNotification] = None,
  var cmdLineExecution: Option[CmdLineExecution] = None,
  var webServiceCall: Option[WebServiceCall] = None
) extends IWorkflowOperation

object Quantitation { implicit val format: Format[Quantitation] = Json.format[Quantitation] }
