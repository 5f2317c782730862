/*
 * The config is loaded once at construction, from the saved file in filesDir if it exists and
 * otherwise from the asset of the same name, using Gson. setEnvConfig replaces the in-memory
 * config and overwrites the file. deleteConfig removes the file and reloads, which brings back the
 * asset defaults. The data classes below are the JSON shape, and their fields are var so other
 * code can change the config in place.
 */
package i8

import android.content.Context
import com.google.gson.Gson
import java.io.File

/**
 * The environment settings: org id and code, api version, base URL and the URLs of each
 * environment. Saved ones live in a config file; without it the defaults shipped in assets apply.
 */
class EnvironmentManager(private val context: Context) {
    /**
     * The file is read on the calling thread, and JSON that does not parse makes the constructor
     * throw.
     */
    private var config: EnvConfig = load(context)

    fun getConfigFileName() = CONFIG_FILE

    fun getEnvConfig() = config

    fun setEnvConfig(envConfig: EnvConfig) {
        config = envConfig
        // The file keeps the asset's name, so load prefers it from then on.
        File(context.filesDir, CONFIG_FILE).writeText(Gson().toJson(envConfig))
    }

    /**
     * selectedIndex must lie within environments, which is what isEnvironmentValid checks.
     */
    fun getCurrentEnvironment(): Environment = config.environments[config.selectedIndex]

    /** Deletes the saved config file; the shipped defaults apply again. */
    fun deleteConfig(): Boolean {
        // This is false when there was no saved file, but the config is reloaded either way.
        val deleted = File(context.filesDir, CONFIG_FILE).delete()
        config = load(context)
        return deleted
    }

    companion object {
        private const val CONFIG_FILE = "env_config.json"

        private fun load(context: Context): EnvConfig {
            val saved = File(context.filesDir, CONFIG_FILE)
            // A saved file always takes precedence over the shipped asset.
            val json = if (saved.exists()) saved.readText()
            else context.assets.open(CONFIG_FILE).bufferedReader().use { it.readText() }
            return Gson().fromJson(json, EnvConfig::class.java)
        }

        /** Valid when the settings read and name a selected environment. */
        fun isEnvironmentValid(context: Context) = try {
            // This checks a fresh load from disk, not the in-memory config, so unsaved changes are
            // not validated. Any read or parse failure gives false.
            load(context).let { it.selectedIndex in it.environments.indices }
        } catch (e: Exception) {
            false
        }
    }
}

/**
 * The fields are mutable so a screen can edit them in place, as EnvironmentClickListener does with
 * selectedIndex.
 */
data class EnvConfig(
    var orgId: String,
    var orgCode: String,
    var apiVersion: String,
    var baseUrl: String,
    var selectedIndex: Int,
    var environments: List<Environment>
)

data class Environment(val name: String, val verticals: List<Vertical>)

/**
 * selectedUrlIndex picks one entry of urls, which EnvironmentFormatter reads.
 */
data class Vertical(val name: String, var urls: List<String>, var selectedUrlIndex: Int)
