/*
 * Builds the paths of the server routes as strings under one shared prefix; callers append them to
 * the configured server URL. Fixed routes are vals, while routes that take a collection, id,
 * search engine or table are methods that put it in as a path segment. For example,
 * update("msi_search_forms", id) ends in /data_store/mongo/msi_search_forms/update/ followed by
 * the id.
 */
package fr.quarevio.msangel.om

/**
 * Every route of the Proline web server that this program calls, to append to the server URL.
 */
object MSAngelRoutes {

  private val MSANGEL = "/PWX/msangel"

  object StaticResource {
    val getHostname = s"$MSANGEL/static/get_hostname"
  }

  object ServerConfiguration {
    val getConfig = s"$MSANGEL/server_config/get"
    val setConfig = s"$MSANGEL/server_config/set"
    def setSearchEngineUrl(searchEngine: String) = s"$MSANGEL/server_config/set_search_engine_url/$searchEngine"
    val getMountPoints = s"$MSANGEL/server_config/get_mount_points"
    val getMountPointsValue = s"$MSANGEL/server_config/get_mount_point_value"
  }

  object MongoDataStore {
    def remove(collection: String, id: String) = s"$MSANGEL/data_store/mongo/$collection/remove/$id"
    def insert(collection: String) = s"$MSANGEL/data_store/mongo/$collection/insert"
    def update(collection: String, id: String) = s"$MSANGEL/data_store/mongo/$collection/update/$id"
  }

  object Task {
    val run = s"$MSANGEL/task/run"
    val stop = s"$MSANGEL/task/stop"
    val delete = s"$MSANGEL/task/delete"
  }

  object UdsDatastore {
    def getAll(table: UdsDbTable.Value) = s"$MSANGEL/data_store/uds/$table/get_all"
  }
}
