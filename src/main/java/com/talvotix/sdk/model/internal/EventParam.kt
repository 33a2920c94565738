/*
 * Tests one Gson-deserialized condition against an input map of event values. match looks up the
 * input by name and dispatches on type to a typed matcher. Each matcher casts both input and
 * value, and returns false on a failed cast or an unknown operation. int_counter reuses the int
 * and array matchers, and the shared dateFormatter turns numeric date inputs into yyyy-MM-dd
 * strings.
 */
package com.talvotix.sdk.model.internal

import android.annotation.SuppressLint
import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Locale

class EventParam {
  @SerializedName("name")
  lateinit var name: String

  @SerializedName("type")
  lateinit var type: String

  @SerializedName("operation")
  lateinit var operation: String

  @SerializedName("value")
  var value: Any? = null

  @SerializedName("from")
  var valueFrom: Int? = null

  @SerializedName("to")
  var valueTo: Int? = null
}

/**
 * Uses the default time zone; fixed-width fields let formatted dates order correctly as plain
 * strings.
 */
@SuppressLint("SimpleDateFormat")
val dateFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)

internal fun EventParam.match(input: Map<String, Any>): Boolean {
  // A missing key fails every condition, even negated ones such as != or notin.
  val rawInput = input[name] ?: return false
  return when (type) {
    "choice" -> matchChoice(rawInput)
    "string" -> matchString(rawInput)
    "int_counter" -> matchIntCounter(rawInput)
    "int" -> matchInt(rawInput)
    "bool" -> matchBool(rawInput)
    "date" -> matchDate(rawInput)
    "datetime" -> matchDateTime(rawInput)
    "array" -> matchArray(rawInput)
    "float" -> matchFloat(rawInput)
    else -> false
  }
}

private fun EventParam.matchBool(rawInput: Any): Boolean {
  val input = rawInput as? Boolean ?: return false
  val eventParamValue = value as? Boolean ?: return false
  return when (operation) {
    "is" -> eventParamValue == input
    "isnot" -> eventParamValue != input
    else -> false
  }
}

private fun EventParam.matchInt(rawInput: Any): Boolean {
  // Numbers are truncated to Int, so 2.9 compares as 2; relational operators put input on the
  // left.
  val input = (rawInput as? Number)?.toInt() ?: return false
  val eventParamValue = (value as? Number)?.toInt() ?: return false
  return when (operation) {
    "=" -> eventParamValue == input
    "!=" -> eventParamValue != input
    ">" -> input > eventParamValue
    ">=" -> input >= eventParamValue
    "<" -> input < eventParamValue
    "<=" -> input <= eventParamValue
    "//" -> {
      matchPosition(
        position = input,
        period = eventParamValue,
        valueFrom = valueFrom,
        valueTo = valueTo
      )
    }
    else -> false
  }
}

/**
 * True when position is on from, from+period, from+2·period… and not beyond valueTo; from defaults
 * to period. E.g. period 3, from null, to 10: 3, 6 and 9 match, 12 exceeds to, and 4 misses.
 */
private fun matchPosition(
  position: Int,
  period: Int,
  valueFrom: Int?,
  valueTo: Int?
): Boolean {
  if (valueTo != null && position > valueTo) return false
  val from = valueFrom ?: period
  if (position == from) return true
  if (position > from) {
    // With a zero period only position == from matches; this also avoids a modulo by zero.
    if (period == 0) return false
    return (position - from) % period == 0
  }
  return false
}

private fun EventParam.matchFloat(rawInput: Any): Boolean {
  val input = (rawInput as? Number)?.toFloat() ?: return false
  val eventParamValue = (value as? Number)?.toFloat() ?: return false
  return when (operation) {
    "=" -> eventParamValue == input
    "!=" -> eventParamValue != input
    ">" -> input > eventParamValue
    ">=" -> input >= eventParamValue
    "<" -> input < eventParamValue
    "<=" -> input <= eventParamValue
    else -> false
  }
}

private fun EventParam.matchString(rawInput: Any): Boolean {
  val input = rawInput as? String ?: return false
  val eventParamValue = value as? String ?: return false
  // For match, value is a regex that only needs to occur somewhere in input; an invalid pattern
  // makes toRegex throw.
  return when (operation) {
    "=" -> eventParamValue == input
    "!=" -> eventParamValue != input
    "match" -> eventParamValue.toRegex().containsMatchIn(input)
    else -> false
  }
}

private fun EventParam.matchChoice(rawInput: Any): Boolean {
  val input = rawInput as? String ?: return false
  // List elements are compared by equals, so non-string elements never match.
  val eventParamValue = value as? List<Any> ?: return false
  return when (operation) {
    "in" -> eventParamValue.contains(input)
    "notin" -> !eventParamValue.contains(input)
    else -> false
  }
}

private fun EventParam.matchDate(rawInput: Any): Boolean {
  val eventParamValue = value as? String ?: return false
  // A numeric input is read as epoch milliseconds.
  val input = when (rawInput) {
    is Number -> dateFormatter.format(rawInput.toLong())
    is String -> rawInput
    else -> return false
  }
  // Comparison is lexicographic on strings, so inputs in other formats compare character by
  // character.
  return when (operation) {
    "=" -> input == eventParamValue
    "!=" -> input != eventParamValue
    ">" -> input > eventParamValue
    ">=" -> input >= eventParamValue
    "<" -> input < eventParamValue
    "<=" -> input <= eventParamValue
    else -> false
  }
}

private fun EventParam.matchDateTime(rawInput: Any): Boolean {
  val eventParamValue = (value as? Number)?.toLong() ?: return false
  // Millisecond input becomes seconds before comparing, e.g. 5999 becomes 5.
  val input = (rawInput as? Number ?: return false).toLong() / 1000
  return when (operation) {
    "=" -> input == eventParamValue
    "!=" -> input != eventParamValue
    ">" -> input > eventParamValue
    ">=" -> input >= eventParamValue
    "<" -> input < eventParamValue
    "<=" -> input <= eventParamValue
    else -> false
  }
}

private fun EventParam.matchArray(rawInput: Any): Boolean {
  val input = (rawInput as? Number)?.toInt() ?: return false
  // Entries that don't parse as Int are dropped, so "1, 2,3" yields [1, 3] because " 2" has a
  // space.
  val eventParamValue = (value as? String ?: return false)
    .split(",")
    .mapNotNull { it.toIntOrNull() }
  return when (operation) {
    "in" -> eventParamValue.contains(input)
    "notin" -> !eventParamValue.contains(input)
    else -> false
  }
}

private fun EventParam.matchIntCounter(rawInput: Any): Boolean {
  return when (operation) {
    "=", "!=", ">", ">=", "<", "<=", "//" -> matchInt(rawInput)
    "in", "notin" -> matchArray(rawInput)
    else -> false
  }
}
