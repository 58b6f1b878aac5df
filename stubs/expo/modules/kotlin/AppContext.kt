// Stand-in for Expo modules core (expo.modules.kotlin), the host of the module: no registry serves
// it as a library. It does the host's part: installs modules, calls their functions by name with
// JS-side arguments and hands activity results to OnActivityResult.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.Intent
import expo.modules.kotlin.modules.FunctionDefinition
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.modules.OnActivityResultPayload
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The JS side's promise, handed to an AsyncFunction that takes one. */
interface Promise {
    fun resolve(value: Any?)
}

/** The host's promise: keeps the value it was settled with; settling twice is an error. */
class PromiseImpl : Promise {
    var isSettled = false
        private set
    var value: Any? = null
        private set

    override fun resolve(value: Any?) {
        check(!isSettled) { "Promise already settled" }
        isSettled = true
        this.value = value
    }
}

class AppContext(val reactContext: Context?) {
    var currentActivity: Activity? = null
    private val modules = LinkedHashMap<String, ModuleDefinitionData>()

    /** Autolinking: installs each module class that the android part of expo-module.config.json names. */
    fun installModules(config: File) {
        val android = Json.parseToJsonElement(config.readText()).jsonObject.getValue("android").jsonObject
        android.getValue("modules").jsonArray.forEach {
            install(Class.forName(it.jsonPrimitive.content).getDeclaredConstructor().newInstance() as Module)
        }
    }

    fun install(module: Module) {
        module.appContext = this
        val definition = module.definition()
        modules[definition.name] = definition
    }

    /** A Function, called synchronously as the JS side does: its value comes back directly. */
    fun callSync(moduleName: String, functionName: String, vararg args: Any?): Any? {
        val function = function(moduleName, functionName)
        check(!function.isAsync) { "$functionName is an AsyncFunction" }
        return function.body(arguments(function, args, PromiseImpl()))
    }

    /** An AsyncFunction: settled by its value, or by the function itself when it takes the Promise. */
    fun callAsync(moduleName: String, functionName: String, vararg args: Any?): PromiseImpl {
        val function = function(moduleName, functionName)
        check(function.isAsync) { "$functionName is not an AsyncFunction" }
        val promise = PromiseImpl()
        val value = function.body(arguments(function, args, promise))
        if (function.argTypes.lastOrNull() != Promise::class.java) promise.resolve(value)
        return promise
    }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        val payload = OnActivityResultPayload(requestCode, resultCode, data)
        modules.values.forEach { it.onActivityResult?.invoke(activity, payload) }
    }

    private fun function(moduleName: String, functionName: String): FunctionDefinition =
        requireNotNull(modules[moduleName]?.functions?.get(functionName)) { "No function $moduleName.$functionName" }

    private fun arguments(function: FunctionDefinition, args: Array<out Any?>, promise: Promise): List<Any?> =
        function.argTypes.mapIndexed { index, type ->
            when {
                type == Promise::class.java -> promise
                Record::class.java.isAssignableFrom(type) -> recordFrom(type, args[index] as Map<*, *>)
                else -> args[index]
            }
        }
}

/** A JS object becomes the Record type: each @Field member takes the value under its name. */
fun <T> recordFrom(type: Class<T>, map: Map<*, *>): T {
    val record = type.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
    type.declaredFields
        .filter { it.isAnnotationPresent(Field::class.java) && map.containsKey(it.name) }
        .forEach { it.isAccessible = true; it.set(record, map[it.name]) }
    return record
}
