// Stand-in for Expo modules' OptimizedRecord marker.
package expo.modules.kotlin.types

annotation class OptimizedRecord
