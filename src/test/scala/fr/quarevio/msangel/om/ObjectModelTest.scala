package fr.quarevio.msangel.om

import fr.quarevio.msangel.enums.{ExportFileFormat, InputFileFormat}
import fr.quarevio.msangel.om.msi.MsiSearchForm
import fr.quarevio.msangel.om.workflow.WorkflowTask
import fr.quarevio.msangel.om.workflow.operation._
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.Json

class ObjectModelTest {

  @Test def workflowTaskAsTheServerSendsItReadsBackWhole(): Unit = {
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
    assertFalse(task.isComplete)
    val Seq(conversion: FileConversion, identification: PeaklistIdentification, prolineImport: ProlineImport, quantitation: Quantitation) =
      task.workflow.operations
    assertEquals(FileConversionTool.MSCONVERT, conversion.config.tool)
    assertEquals(Seq(InputFileFormat.RAW -> ExportFileFormat.MGF), conversion.config.getFormatMappings)
    assertEquals(Seq(SearchEngine.MASCOT -> Some("f1")), identification.searchEnginesWithFormIds)
    assertEquals(Some("a@b.fr"), identification.emailNotification.map(_.emailAdress))
    assertEquals(DecoyStrategy.CONCATENATED, prolineImport.decoyStrategy)
    assertEquals(Some("20"), prolineImport.importerProperties.get("ion.score.cutoff"))
    assertEquals(None, prolineImport.webServiceCall.get.body)
    assertEquals(Some("ls"), quantitation.cmdLineExecution.map(_.cmdLine))
    // what the program writes, the server hands back the same
    assertEquals(task, Json.toJson(task).as[WorkflowTask])
  }

  @Test def serverConfigAndParameterSetRead(): Unit = {
    val config = Json.parse("""{"msconvertPath": "/opt/msconvert", "mzdbaccessJavaArgs": ["-Xmx4g", "-Xss1m"], "mascotMountPoint": "mascot_data"}""")
      .as[MSAngelServerConfig]
    assertEquals(Some("/opt/msconvert"), config.msconvertPath)
    assertEquals(Seq("-Xmx4g", "-Xss1m"), config.mzdbaccessJavaArgs.get.toSeq)
    assertEquals(None, config.raw2mzdbPath)
    assertEquals(Some("mascot_data"), (Json.obj("server_config" -> config) \ "server_config" \ "mascotMountPoint").asOpt[String])

    val form = Json.parse("""{"_id": {"$oid": "f1"}, "name": "set", "ownerMongoId": "u1", "searchEngine": "MASCOT",
                            | "creationDate": {"$date": 5}, "params": {"DB": "SwissProt"}}""".stripMargin).as[MsiSearchForm]
    assertEquals(Some("f1"), form.getIdAsString())
    assertEquals(SearchEngine.MASCOT, form.searchEngine)
    assertEquals("SwissProt", (form.params \ "DB").as[String])
    assertTrue(Json.parse("""{"name": "set", "searchEngine": "SEQUEST", "params": {}}""").asOpt[MsiSearchForm].isEmpty)
  }

  @Test def taskIsCompleteOnceSucceededFailedOrKilled(): Unit = {
    assertEquals(Set(TaskStatus.SUCCEEDED, TaskStatus.FAILED, TaskStatus.KILLED), TaskStatus.values.filter(TaskStatus.isComplete).toSet)
  }
}
