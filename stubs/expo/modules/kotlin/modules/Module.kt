// Stand-in for Expo modules core (expo.modules.kotlin.modules): the module base class and the
// definition DSL that CallScreeningModule uses; AppContext runs what it defines.
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Intent
import expo.modules.kotlin.AppContext

abstract class Module {
    lateinit var appContext: AppContext
        internal set

    abstract fun definition(): ModuleDefinitionData
}

data class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)

class FunctionDefinition(val isAsync: Boolean, val argTypes: List<Class<*>>, val body: (List<Any?>) -> Any?)

class ModuleDefinitionData(
    val name: String,
    val functions: Map<String, FunctionDefinition>,
    val onActivityResult: ((Activity, OnActivityResultPayload) -> Unit)?,
)

class ModuleDefinitionBuilder {
    private var name = ""
    private var onActivityResult: ((Activity, OnActivityResultPayload) -> Unit)? = null

    @PublishedApi
    internal val functions = LinkedHashMap<String, FunctionDefinition>()

    fun Name(name: String) {
        this.name = name
    }

    fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) {
        onActivityResult = body
    }

    /**
     * In this stub, Function takes only no arguments and AsyncFunction takes none or one, whereas
     * Expo's builder also takes functions with several typed arguments.
     */
    @JvmName("FunctionWithoutArgs")
    inline fun Function(name: String, crossinline body: () -> Any?) {
        functions[name] = FunctionDefinition(false, emptyList()) { body() }
    }

    @JvmName("AsyncFunctionWithoutArgs")
    inline fun AsyncFunction(name: String, crossinline body: () -> Any?) {
        functions[name] = FunctionDefinition(true, emptyList()) { body() }
    }

    inline fun <R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) {
        functions[name] = FunctionDefinition(true, listOf(P0::class.java)) { body(it[0] as P0) }
    }

    fun build() = ModuleDefinitionData(name, functions.toMap(), onActivityResult)
}

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(block).build()
