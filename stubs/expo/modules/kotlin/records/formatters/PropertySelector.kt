/*
 * Stand-in for Expo's record formatting: an action picks what a record's property becomes. f maps
 * the property's value through the action; h hands the action the record itself.
 */
package expo.modules.kotlin.records.formatters

import expo.modules.kotlin.records.Record

class PropertySelector {
  class ActionBuilder {
    companion object {
      @JvmStatic fun f(action: (Any?) -> Any?, record: Record, value: Any?): Any? = action(value)

      @JvmStatic fun h(action: (Any?) -> Any?, record: Record, value: Any?): Any? = action(record)
    }
  }
}
