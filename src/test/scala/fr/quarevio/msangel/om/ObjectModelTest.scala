/*
 * Parses one workflow task written in the server's JSON form, with a {"$oid"} wrapped id, a
 * {"$date"} date in milliseconds and four operations each tagged by its "type" field, and checks
 * where each field lands in the object model. The task is then written back out and read again,
 * and the result must equal the first parse.
 */
package fr.quarevio.msangel.om

import fr.quarevio.msangel.enums.{ExportFileFormat, InputFileFormat}
import fr.quarevio.msangel.om.workflow.WorkflowTask
import fr.quarevio.msangel.om.workflow.operation._
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.Json

class ObjectModelTest {

  @Test def workflowTaskAsTheServerSendsItReadsBackWhole(): Unit = {
    // The web service call in the JSON has no body field, and the Quantitation has an empty
    // parameters object, so missing and empty values are both read here.
    val task = Json.parse(
      """{"_id": {"$oid": "5a1"}, "number": 7, "name": "t", "ownerMongoId": "u1", "projectId": 2,
        | "inputFiles": ["/data/a.raw"], "status": "RUNNING", "creationDate": {"$date": 1000},
        | "workflowJobIds": ["j1"], "workflow": {"operations": [
        |  {"type": "FileConversion", "inputFileFormat": "RAW", "outputFileFormat": "MGF",
        |   "config": {"tool": "msconvert", "toolVersion": "3.0.9", "formatMappings": [{"input": "RAW", "output": "MGF"}]}},
        |  {"type": "PeaklistIdentification", "searchEnginesWithFormIds": [{"searchEngine": "MASCOT", "searchFormId": "f1"}],
        |   "emailNotification": {"emailAdress": "a@b.fr"}},
        |  {"type": "ProlineImport", "instrumentConfigId": 1, "peaklistSoftwareId": 3, "decoyStrategy": "CONCATENATED",
        |   "dataFileFormat": "MASCOT", "protMatchDecoyRuleId": 4, "importerProperties": {"ion.score.cutoff": "20"},
        |   "autoMapRawFiles": true, "webServiceCall": {"url": "http://h", "httpMethod": "POST"}},
        |  {"type": "Quantitation", "name": "ds", "parameters": {}, "cmdLineExecution": {"cmdLine": "ls"}}
        |]}}""".stripMargin).as[WorkflowTask]

    assertEquals(Some("5a1"), task.getIdAsString())
    assertEquals(1000L, task.creationDate.get.getMillis)
    // The pattern match throws a MatchError if the operations come back in a different order or as
    // other types.
    val Seq(conversion: FileConversion, identification: PeaklistIdentification, prolineImport: ProlineImport, quantitation: Quantitation) =
      task.workflow.operations
    assertEquals(FileConversionTool.MSCONVERT, conversion.config.tool)
    assertEquals(Seq(InputFileFormat.RAW -> ExportFileFormat.MGF), conversion.config.getFormatMappings)
    assertEquals(Seq(SearchEngine.MASCOT -> Some("f1")), identification.searchEnginesWithFormIds)
    assertEquals(Some("a@b.fr"), identification.emailNotification.map(_.emailAdress))
    assertEquals(DecoyStrategy.CONCATENATED, prolineImport.decoyStrategy)
    assertEquals(Some("20"), prolineImport.importerProperties.get("ion.score.cutoff"))
    // A web service call read without a body gets None.
    assertEquals(None, prolineImport.webServiceCall.get.body)
    assertEquals(Some("ls"), quantitation.cmdLineExecution.map(_.cmdLine))
    // what the program writes, the server hands back the same
    assertEquals(task, Json.toJson(task).as[WorkflowTask])
  }
}
