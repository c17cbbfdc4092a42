// Stand-ins for Expo modules' record types, which mark what is passed to JavaScript.
package expo.modules.kotlin.records

@Target(AnnotationTarget.PROPERTY)
annotation class Field

interface Record
