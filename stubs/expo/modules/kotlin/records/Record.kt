// Stand-in for Expo modules core (expo.modules.kotlin.records): a JS object passed to a function
// becomes a Record, each @Field member taking the value under its name (see AppContext).
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field
