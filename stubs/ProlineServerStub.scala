// Stands in for the Proline web server (the routes under /PWX/ that this program calls) and for a
// Mascot server's /cgi folder (get_params.pl). It stores documents in memory, lists this machine's
// files under its mount point folders, and ends tasks by whether their input files exist: it runs
// no tool.
package stubs

import java.io.{ByteArrayOutputStream, File, IOException, InputStream}
import java.net.{HttpURLConnection, InetAddress, InetSocketAddress, URL, URLDecoder}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.util.concurrent.{ExecutorService, Executors, TimeUnit}

import com.sun.net.httpserver.{HttpExchange, HttpHandler, HttpServer}
import com.typesafe.config.ConfigFactory
import fr.quarevio.msangel.gui.om.MSAngelConfig
import fr.quarevio.msangel.om.MSAngelRoutes._
import fr.quarevio.msangel.om._
import fr.quarevio.msangel.om.msi.{MsiSearch, MsiTask}
import fr.quarevio.msangel.om.workflow.{WorkflowJob, WorkflowTask}
import fr.quarevio.msangel.om.workflow.operation.PeaklistIdentification
import fr.quarevio.pwx.util.mongodb.IMongoDbEntity.dateFormat
import org.joda.time.DateTime
import play.api.libs.json._

import scala.collection.mutable

class ProlineServerStub(requestedPort: Int, delaySeconds: Double, dataDir: File) {
  import ProlineServerStub._
  import MongoDbCollection.{MSI_SEARCH_COLLECTION => Searches, MSI_TASK_COLLECTION => MsiTasks,
    USER_COLLECTION => Users, WORKFLOW_JOB_COLLECTION => Jobs, WORKFLOW_TASK_COLLECTION => Tasks}
  import TaskStatus.{FAILED, KILLED, RUNNING, SUCCEEDED}

  private case class Reply(status: Int, body: String, json: Boolean = false)
  private def jsonReply(js: JsValue) = Reply(200, Json.stringify(js), json = true)

  private val mascotParams = new String(Files.readAllBytes(stubFile("mascot_params.txt").toPath), UTF_8)
  private val seed = Json.parse(Files.readAllBytes(stubFile("seed.json").toPath)).as[JsObject]

  private val server = HttpServer.create(new InetSocketAddress(requestedPort), 0)
  private val workers: ExecutorService = Executors.newCachedThreadPool()
  private val scheduler = Executors.newSingleThreadScheduledExecutor()
  val port: Int = server.getAddress.getPort
  val url: String = s"http://localhost:$port"

  private val mascotRoot = "/mascot/cgi"
  private val fakeMascotRoot = MSAngelConfig(ConfigFactory.parseString("proline-config.url = \"\""))
    .prolineConfig.fakeMascotServerUrl

  /** Mount point labels by directory type, in the seed's order; each has the folder <dataDir>/<label> */
  private val mountPoints: Seq[(String, Seq[String])] =
    (seed \ "mount_points").as[JsObject].fields.map { case (dirType, labels) => dirType -> labels.as[Seq[String]] }
  private val allLabels = mountPoints.flatMap(_._2)
  allLabels.foreach(folder(_).mkdirs())
  private def folder(label: String) = new File(dataDir, label).getAbsoluteFile

  private var config = MSAngelServerConfig(mascotUrl = Some(url + mascotRoot))
  private val store: Map[MongoDbCollection.Value, mutable.LinkedHashMap[String, JsObject]] =
    MongoDbCollection.values.toList.map(_ -> mutable.LinkedHashMap[String, JsObject]()).toMap
  private var idCounter = 0L

  for (user <- (seed \ "users").as[Seq[JsObject]]) {
    val id = newId()
    docs(Users)(id) = Json.obj("_id" -> oid(id), "name" -> (user \ "login").as[String],
      "params" -> Json.obj("proline" -> Json.obj("uds_user_account_id" -> (user \ "uds_user_account_id").as[Long])))
  }

  server.setExecutor(workers)
  server.createContext("/", new HttpHandler {
    def handle(exchange: HttpExchange): Unit = serve(exchange)
  })
  server.start()

  def stop(): Unit = {
    server.stop(0)
    workers.shutdownNow()
    scheduler.shutdownNow()
  }

  private def serve(exchange: HttpExchange): Unit = {
    val reply = try {
      val method = exchange.getRequestMethod
      val path = exchange.getRequestURI.getPath
      val body = new String(readAll(exchange.getRequestBody), UTF_8)
      if (method == "GET" && path == fakeMascotRoot + "/get_params.pl") relayMascotParams()
      else synchronized(route(method, path, query(exchange), body))
    } catch {
      case e: Exception => Reply(400, s"Bad request: $e")
    }
    val bytes = reply.body.getBytes(UTF_8)
    exchange.getResponseHeaders.set("Content-Type", (if (reply.json) "application/json" else "text/plain") + "; charset=utf-8")
    exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty) -1 else bytes.length)
    if (bytes.nonEmpty) exchange.getResponseBody.write(bytes)
    exchange.close()
  }

  private def query(exchange: HttpExchange): Map[String, String] =
    Option(exchange.getRequestURI.getRawQuery).toSeq.flatMap(_.split("&")).map(_.split("=", 2)).map { kv =>
      URLDecoder.decode(kv(0), "UTF-8") -> URLDecoder.decode(kv.lift(1).getOrElse(""), "UTF-8")
    }.toMap

  private def route(method: String, path: String, query: Map[String, String], body: String): Reply = {
    lazy val js = Json.parse(body)
    val mongoCollection = MongoDbCollection.values.find(c => path.startsWith(mongoBase(c)))
    val udsTable = UdsDbTable.values.find(t => path == UdsDatastore.getAll(t))
    (method, path) match {
      case ("GET", StaticResource.getHostname) => Reply(200, InetAddress.getLocalHost.getHostName)
      case ("GET", ServerConfiguration.getConfig) => jsonReply(Json.toJson(config))
      case ("POST", ServerConfiguration.setConfig) =>
        config = (js \ "server_config").as[MSAngelServerConfig]
        Reply(200, "Server configuration saved.")
      case ("POST", p) if p == ServerConfiguration.setSearchEngineUrl(SearchEngine.MASCOT.toString) =>
        config = config.copy(mascotUrl = (js \ "search_engine_url").asOpt[String])
        Reply(200, s"Mascot server URL set to ${config.mascotUrl.getOrElse("nothing")}.")
      case ("GET", ServerConfiguration.getMountPoints) => jsonReply(mountPointsAnswer)
      case ("POST", ServerConfiguration.getMountPointsValue) =>
        mountPointValue((js \ "mount_point_dir_type").as[String], (js \ "mount_point_label").asOpt[String])
      case (_, _) if mongoCollection.isDefined => mongoRoute(mongoCollection.get, method, path, js)
      case ("GET", _) if udsTable.isDefined => jsonReply((seed \ "uds" \ udsTable.get.toString).as[JsArray])
      case ("POST", Task.run) => runTask(js.as[JsObject])
      case ("POST", Task.stop) => withTask(js)(stopTask)
      case ("POST", Task.delete) => withTask(js)(deleteTask)
      case ("GET", p) if p == mascotRoot + "/get_params.pl" => Reply(200, mascotParams)
      case ("GET", "/PWX/proline/get_dir_by_alias") => listFolder(query, directories = true)
      case ("GET", "/PWX/proline/get_dir_content") => listFolder(query, directories = false)
      case _ => Reply(404, s"No route for $method $path.")
    }
  }

  // --- server configuration and mount points

  private def mountPointsAnswer: JsObject = {
    import MountPointsMapKeys._
    val entries = Seq(
      (RAW_FILES, PUTATIVE_RAW_FILES, config.rawFilesMountPoint, "raw"),
      (MZDB_FILES, PUTATIVE_MZDB_FILES, config.mzdbFilesMountPoint, "mzdb"),
      (MASCOT, PUTATIVE_MASCOT, config.mascotMountPoint, "mascot"),
      (OMSSA, PUTATIVE_OMSSA, config.omssaMountPoint, "omssa")
    ).flatMap {
      case (key, _, Some(label), _) => Some(key -> JsString(label))
      case (_, putativeKey, None, word) => allLabels.find(_.toLowerCase.contains(word)).map(putativeKey -> JsString(_))
    }
    JsObject(entries) + (ALL -> Json.toJson(allLabels))
  }

  private def mountPointValue(dirType: String, labelOpt: Option[String]): Reply = {
    import ProlineManagedDirectoryType._
    val configured = Map(RAW_FILES.toString -> config.rawFilesMountPoint,
      MZDB_FILES.toString -> config.mzdbFilesMountPoint, RESULT_FILES.toString -> config.mascotMountPoint)
    val label = labelOpt.orElse(configured.getOrElse(dirType, None))
    val labels = mountPoints.toMap.getOrElse(dirType, Nil)
    label.filter(labels.contains) match {
      case Some(l) => Reply(200, folder(l).getPath)
      case None => Reply(404, s"No mount point ${label.getOrElse("is set")} for the directory type $dirType.")
    }
  }

  private def listFolder(query: Map[String, String], directories: Boolean): Reply = {
    val alias = query.getOrElse("alias", "")
    val relative = query.getOrElse("path", "").stripPrefix("/")
    val dir = new File(folder(alias), relative)
    if (!allLabels.contains(alias)) Reply(404, s"No mount point $alias.")
    else if (!dir.isDirectory) Reply(404, s"No folder $relative under the mount point $alias.")
    else jsonReply(Json.toJson(dir.listFiles.toSeq.filter(_.isDirectory == directories).sortBy(_.getName).map { f =>
      val entry = Json.obj("name" -> f.getName, "path" -> (if (relative.isEmpty) f.getName else s"$relative/${f.getName}"))
      if (directories) entry else entry + ("size" -> JsNumber(f.length))
    }))
  }

  /** Relays get_params.pl of the configured Mascot server; runs outside the lock, as it may call this stub */
  private def relayMascotParams(): Reply = synchronized(config.mascotUrl) match {
    case None => Reply(503, "No Mascot server URL is set.")
    case Some(mascotUrl) =>
      try {
        val connection = new URL(mascotUrl + "/get_params.pl").openConnection.asInstanceOf[HttpURLConnection]
        connection.setConnectTimeout(5000)
        connection.setReadTimeout(5000)
        val status = connection.getResponseCode
        val stream = if (status < 400) connection.getInputStream else connection.getErrorStream
        Reply(status, if (stream == null) "" else new String(readAll(stream), UTF_8))
      } catch {
        case e: IOException => Reply(503, s"The Mascot server at $mascotUrl cannot be reached: $e")
      }
  }

  // --- document store

  private def mongoBase(c: MongoDbCollection.Value) = MongoDataStore.insert(c.toString).stripSuffix("insert")

  private def mongoRoute(c: MongoDbCollection.Value, method: String, path: String, js: => JsValue): Reply = {
    val base = mongoBase(c)
    val removePrefix = MongoDataStore.remove(c.toString, "")
    val updatePrefix = MongoDataStore.update(c.toString, "")
    (method, path) match {
      case ("GET", p) if p == base + "get_all_docs" => jsonReply(JsArray(docs(c).values.toSeq))
      case ("GET", p) if p.startsWith(base + "get_docs_since/") =>
        val since = p.stripPrefix(base + "get_docs_since/").toLong
        jsonReply(JsArray(docs(c).values.toSeq.filter(d => (d \ "creationDate" \ "$date").asOpt[Long].exists(_ >= since))))
      case ("POST", p) if p == base + "get_docs_where" =>
        val fields = js.as[JsObject].fields
        jsonReply(JsArray(docs(c).values.toSeq.filter(d => fields.forall { case (k, v) => (d \ k).toOption.contains(v) })))
      case ("GET", p) if p.startsWith(removePrefix) =>
        val id = p.stripPrefix(removePrefix)
        if (docs(c).remove(id).isDefined) Reply(200, s"Document $id removed from $c.") else Reply(404, s"No document $id in $c.")
      case ("POST", p) if p == MongoDataStore.insert(c.toString) => jsonReply(insert(c, js.as[JsObject]))
      case ("POST", p) if p.startsWith(updatePrefix) =>
        val id = p.stripPrefix(updatePrefix)
        if (docs(c).contains(id)) {
          update(c, id, (js.as[JsObject] - "_id").fields: _*)
          Reply(200, s"Document $id of $c updated.")
        } else Reply(404, s"No document $id in $c.")
      case _ => Reply(404, s"No route for $method $path.")
    }
  }

  private def docs(c: MongoDbCollection.Value) = store(c)

  private def newId(): String = {
    idCounter += 1
    // Gives 24 hex digits, the length of a MongoDB ObjectId, and starts them with the seconds
    // since the epoch as an ObjectId does. The last 16 digits, however, are only this stub's
    // counter, not the random and counter bytes of a real ObjectId. So ids come out in creation
    // order and never repeat within one run of this stub.
    f"${System.currentTimeMillis / 1000}%08x$idCounter%016x"
  }

  private def oid(id: String) = Json.obj("$oid" -> id)
  private def idOf(doc: JsObject) = (doc \ "_id" \ "$oid").as[String]
  private def statusOf(doc: JsObject) = (doc \ "status").as[TaskStatus.Value]

  /** Stores a document under a new id, dated now unless it has a date; returns the stored document */
  private def insert(c: MongoDbCollection.Value, doc: JsObject): JsObject = {
    val id = newId()
    val dated = if (doc.keys.contains("creationDate")) doc else doc + ("creationDate" -> Json.toJson(DateTime.now))
    val stored = Json.obj("_id" -> oid(id)) ++ dated
    docs(c)(id) = stored
    stored
  }

  private def update(c: MongoDbCollection.Value, id: String, fields: (String, JsValue)*): Unit =
    docs(c)(id) = docs(c)(id) ++ JsObject(fields)

  private def where(c: MongoDbCollection.Value, field: String, value: String): Seq[JsObject] =
    docs(c).values.toSeq.filter(d => (d \ field).asOpt[String].contains(value))

  // --- tasks

  private def nextNumber(c: MongoDbCollection.Value) = (0 +: docs(c).values.toSeq.flatMap(d => (d \ "number").asOpt[Int])).max + 1

  /** Stores the task as the program's format reads it, with one job per input file, and an MSI task when it searches with Mascot */
  private def runTask(body: JsObject): Reply = {
    val now = DateTime.now
    val taskId = newId()
    val jobIds = (body \ "inputFiles").asOpt[Seq[String]].getOrElse(Nil).map(_ => newId())
    val stored = Json.obj("_id" -> oid(taskId)) ++ (body - "_id") ++ Json.obj("number" -> nextNumber(Tasks),
      "status" -> RUNNING, "creationDate" -> now, "workflowJobIds" -> jobIds)
    stored.validate[WorkflowTask] match {
      case JsError(errors) => Reply(400, s"Not a workflow task: $errors")
      case JsSuccess(task, _) =>
        docs(Tasks)(taskId) = stored
        for ((jobId, file) <- jobIds.zip(task.inputFiles))
          docs(Jobs)(jobId) = Json.toJson(WorkflowJob(Some(oid(jobId)), taskId, file, RUNNING, Some(now))).as[JsObject]
        val mascotEntry = task.workflow.operations.collect { case p: PeaklistIdentification => p.searchEnginesWithFormIds }
          .flatten.find(_._1 == SearchEngine.MASCOT)
        for ((_, searchFormId) <- mascotEntry) {
          val msiTaskId = newId()
          val searchIds = task.inputFiles.map(_ => newId())
          docs(MsiTasks)(msiTaskId) = Json.toJson(MsiTask(Some(oid(msiTaskId)), Some(nextNumber(MsiTasks)), task.name,
            task.ownerMongoId, taskId, SearchEngine.MASCOT, searchFormId, task.inputFiles, RUNNING, Some(now), searchIds)).as[JsObject]
          for ((searchId, file) <- searchIds.zip(task.inputFiles))
            docs(Searches)(searchId) = Json.toJson(MsiSearch(Some(oid(searchId)), msiTaskId, file, RUNNING, Some(now))).as[JsObject]
        }
        scheduler.schedule(new Runnable { def run(): Unit = finishTask(taskId) }, (delaySeconds * 1000).toLong, TimeUnit.MILLISECONDS)
        Reply(200, s"Workflow task #${task.number.get} started.")
    }
  }

  /** Ends a task still running, its jobs and its MSI tasks' searches by whether their input files exist */
  private def finishTask(taskId: String): Unit = synchronized {
    for (task <- docs(Tasks).get(taskId) if statusOf(task) == RUNNING) {
      for (msiTask <- where(MsiTasks, "workflowTaskId", taskId) if statusOf(msiTask) == RUNNING)
        update(MsiTasks, idOf(msiTask), "status" -> endAll(Searches, where(Searches, "msiTaskId", idOf(msiTask))))
      update(Tasks, taskId, "status" -> endAll(Jobs, where(Jobs, "workflowTaskId", taskId)))
    }
  }

  /** Ends the running ones of these jobs or searches; answers SUCCEEDED when all of them succeeded, else FAILED */
  private def endAll(c: MongoDbCollection.Value, jobs: Seq[JsObject]): JsValue = {
    for (job <- jobs if statusOf(job) == RUNNING) {
      val file = (job \ "inputFile").as[String]
      if (new File(file).exists) update(c, idOf(job), "status" -> Json.toJson(SUCCEEDED))
      else update(c, idOf(job), "status" -> Json.toJson(FAILED), "errorMessage" -> JsString(s"The input file $file does not exist."))
    }
    Json.toJson(if (jobs.forall(job => statusOf(docs(c)(idOf(job))) == SUCCEEDED)) SUCCEEDED else FAILED)
  }

  private def withTask(js: JsValue)(action: (String, JsObject) => Reply): Reply = {
    val id = (js \ "workflow_task_id").as[String]
    docs(Tasks).get(id) match {
      case Some(task) => action(id, task)
      case None => Reply(404, s"No workflow task $id.")
    }
  }

  private def stopTask(id: String, task: JsObject): Reply =
    if (statusOf(task) != RUNNING) Reply(409, s"Workflow task $id is ${statusOf(task)}, not running: it cannot be stopped.")
    else {
      val msiTasks = where(MsiTasks, "workflowTaskId", id)
      for ((c, doc) <- Seq(Tasks -> task) ++ where(Jobs, "workflowTaskId", id).map(Jobs -> _) ++ msiTasks.map(MsiTasks -> _) ++
        msiTasks.flatMap(m => where(Searches, "msiTaskId", idOf(m))).map(Searches -> _) if statusOf(doc) == RUNNING)
        update(c, idOf(doc), "status" -> Json.toJson(KILLED))
      Reply(200, s"Workflow task $id killed.")
    }

  private def deleteTask(id: String, task: JsObject): Reply =
    if (!TaskStatus.isComplete(statusOf(task))) Reply(409, s"Workflow task $id is ${statusOf(task)}: only a complete task can be deleted.")
    else {
      docs(Tasks).remove(id)
      where(Jobs, "workflowTaskId", id).foreach(job => docs(Jobs).remove(idOf(job)))
      for (msiTask <- where(MsiTasks, "workflowTaskId", id)) {
        where(Searches, "msiTaskId", idOf(msiTask)).foreach(search => docs(Searches).remove(idOf(search)))
        docs(MsiTasks).remove(idOf(msiTask))
      }
      Reply(200, s"Workflow task $id deleted.")
    }
}

object ProlineServerStub {
  def defaultDataDir: File = new File(System.getProperty("java.io.tmpdir"), "msangel-stub")

  /** Starts a stand-in on this port (0: a free one), ending tasks after this delay, with mount point folders under dataDir */
  def start(port: Int = 0, delaySeconds: Double = 3, dataDir: File = defaultDataDir): ProlineServerStub =
    new ProlineServerStub(port, delaySeconds, dataDir)

  def main(args: Array[String]): Unit = {
    val stub = start(
      sys.props.get("stub.port").map(_.toInt).getOrElse(9000),
      sys.props.get("stub.delay").map(_.toDouble).getOrElse(3.0),
      sys.props.get("stub.dataDir").map(new File(_)).getOrElse(defaultDataDir))
    println(s"Stand-in Proline web server and Mascot server listening on ${stub.url}")
  }

  /** A file of the stubs/ folder: under the working directory, else under the project holding the compiled stubs */
  private def stubFile(name: String): File = {
    val inWorkingDir = new File("stubs", name)
    if (inWorkingDir.exists) inWorkingDir
    else {
      val classesDir = new File(classOf[ProlineServerStub].getProtectionDomain.getCodeSource.getLocation.toURI)
      new File(classesDir.getParentFile.getParentFile, "stubs/" + name)
    }
  }

  private def readAll(in: InputStream): Array[Byte] = {
    val out = new ByteArrayOutputStream()
    val buffer = new Array[Byte](8192)
    Iterator.continually(in.read(buffer)).takeWhile(_ != -1).foreach(out.write(buffer, 0, _))
    out.toByteArray
  }
}
