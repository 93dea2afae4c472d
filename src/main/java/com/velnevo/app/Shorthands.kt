package com.velnevo.app

import org.json.JSONObject

// The lower-case palette names and the function-call forms the screens use, pointed at Ui.kt's
// colours and the extension functions of Ui.kt and Ble.kt. They live in their own file because
// on the JVM `navy` and `Navy`, or `num(o, k)` and `o.num(k)`, would clash inside one file.
val navy = Navy; val navyCard = NavyCard; val navyHigh = NavyHigh; val cyan = Cyan; val muted = Muted
val ok = Ok; val warn = Warn; val fail = Fail

fun num(o: JSONObject, k: String) = o.num(k)
fun str(o: JSONObject, k: String) = o.str(k)
fun bool(o: JSONObject, k: String) = o.bool(k)
fun hex(b: ByteArray) = b.hex()
fun ascii(b: ByteArray) = b.ascii()

/** The `items` array that Api.exec wraps a JSON list into, as objects. */
fun itemsList(o: JSONObject): List<JSONObject> =
    o.optJSONArray("items")?.let { a -> List(a.length()) { a.getJSONObject(it) } } ?: emptyList()
