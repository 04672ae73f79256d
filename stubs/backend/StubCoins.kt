/*
 * Stub backend, part of StubBackend: the coin economy. The table of operations (seed.json
 * "coin_operations": method and path, with coin_earn, daily_cap, cost and max_per_lifetime for the free
 * and the pro plan) is applied around every authenticated call: an operation the balance or the free
 * plan's limit (its count in the history) does not allow gets 402, a performed one is credited within
 * its daily cap or debited, and every reply carries the x-game-* headers (usage: the free plan's limited
 * operations, summed). The wallet, history, milestones, economy rows and the
 * profile's coins and streak are derived from the stored history ("coin_history").
 */
package stubs

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

fun installCoins(b: StubBackend) {
    fun plan(user: JSONObject) = if (user.optString("plan") == "pro") "pro" else "free"
    fun ops() = b.list("coin_operations").objects()
    fun history(userId: String) = b.list("coin_history").objects().filter { it.optString("user_id") == userId }
    fun day(entry: JSONObject) = LocalDate.parse(entry.getString("created_at").take(10))
    fun today() = LocalDate.now(ZoneOffset.UTC)
    fun balance(userId: String) = history(userId).sumOf { it.optInt("amount") }
    fun count(userId: String, op: JSONObject) = history(userId).count { it.optString("operation_uri") == op.getString("operation_uri") }

    fun record(userId: String, amount: Int, op: JSONObject) {
        b.list("coin_history").put(JSONObject().put("id", b.newId()).put("user_id", userId).put("amount", amount)
            .put("note", op.getString("operation_name")).put("operation_uri", op.getString("operation_uri"))
            .put("created_at", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()))
    }

    /** The free plan's use of its limited operations, summed: usage and limit. */
    fun usage(user: JSONObject): Pair<Int, Int> {
        val limited = ops().filter { it.getJSONObject("free").optInt("max_per_lifetime", -1) >= 0 }
        return limited.sumOf { count(user.getString("id"), it) } to
            limited.sumOf { it.getJSONObject("free").getInt("max_per_lifetime") }
    }

    fun streak(user: JSONObject): JSONObject {
        val days = history(user.getString("id")).filter { it.optInt("amount") > 0 }.map { day(it) }.toSortedSet()
        var longest = 0
        var run = 0
        var prev: LocalDate? = null
        for (d in days) {
            run = if (prev != null && prev.plusDays(1) == d) run + 1 else 1
            longest = maxOf(longest, run)
            prev = d
        }
        var d = if (today() in days) today() else today().minusDays(1)
        var current = 0
        while (d in days) { current++; d = d.minusDays(1) }
        val milestones = b.list("coin_milestones").objects().sortedBy { it.getInt("days_required") }
        val next = milestones.firstOrNull { it.getInt("days_required") > current }
        val monday = today().with(DayOfWeek.MONDAY)
        return JSONObject()
            .put("current", current).put("longest", longest)
            .put("freeze_tokens", user.optInt("freeze_tokens"))
            .put("checkin_done_today", today() in days)
            .put("tier_level", 1 + milestones.count { it.getInt("days_required") <= longest })
            .put("days_to_milestone", next?.let { it.getInt("days_required") - current } ?: 0)
            .put("milestone_reward", next?.optInt("coin_reward_${plan(user)}") ?: 0)
            .put("milestone_progress_pct", next?.let { current.toDouble() / it.getInt("days_required") } ?: 1.0)
            .put("week_filled", JSONArray((0L..6L).map { monday.plusDays(it) in days }))
    }

    fun coins(userId: String): JSONObject {
        val all = history(userId)
        val earned = all.filter { it.optInt("amount") > 0 }
        val first = all.minOfOrNull { day(it) } ?: today()
        val monday = today().with(DayOfWeek.MONDAY)
        return JSONObject()
            .put("balance", all.sumOf { it.optInt("amount") })
            .put("lifetime_earned", earned.sumOf { it.optInt("amount") })
            .put("lifetime_spent", -all.filter { it.optInt("amount") < 0 }.sumOf { it.optInt("amount") })
            .put("today_earned", earned.filter { day(it) == today() }.sumOf { it.optInt("amount") })
            .put("avg_per_day", earned.sumOf { it.optInt("amount") } / (ChronoUnit.DAYS.between(first, today()) + 1).toInt())
            .put("this_week", earned.filter { !day(it).isBefore(monday) }.sumOf { it.optInt("amount") })
    }

    fun headers(user: JSONObject, earned: Int, spent: Int): Map<String, String> {
        val h = mutableMapOf("x-game-balance" to "${balance(user.getString("id"))}",
            "x-game-earned" to "$earned", "x-game-spent" to "$spent")
        val (used, limit) = usage(user)
        if (plan(user) == "free" && limit > 0) {
            h += mapOf("x-game-usage" to "$used", "x-game-limit" to "$limit", "x-game-pct" to "${used * 100 / limit}")
        }
        return h
    }

    // The rules, around every authenticated call.
    b.around += { call, next ->
        val user = call.user()
        val userId = user.getString("id")
        val op = ops().firstOrNull { it.getString("method") == call.method && Regex(it.getString("path")).matches(call.path) }
        val rates = op?.getJSONObject(plan(user))
        val cost = rates?.optInt("cost") ?: 0
        val limit = rates?.optInt("max_per_lifetime", -1) ?: -1
        val done = op?.let { count(userId, it) } ?: 0
        val refused = when {
            op == null -> null
            limit >= 0 && done >= limit -> "LIMIT_REACHED"
            cost > balance(userId) -> "INSUFFICIENT_COINS"
            else -> null
        }
        var earned = 0
        val reply = if (refused != null) {
            StubBackend.Reply(402, JSONObject().put("error", refused).put("required", cost).put("balance", balance(userId))
                .put("operation", op!!.getString("operation_name")).put("upgrade_available", plan(user) != "pro").toString())
        } else next()
        if (op != null && refused == null && reply.code in 200..299) {
            val cap = rates!!.optInt("daily_cap")
            val todays = history(userId).filter { it.optString("operation_uri") == op.getString("operation_uri") && day(it) == today() }
                .sumOf { it.optInt("amount") }
            earned = rates.optInt("coin_earn").let { if (cap > 0) minOf(it, cap - todays) else it }.coerceAtLeast(0)
            if (earned > 0) record(userId, earned, op)
            if (cost > 0) record(userId, -cost, op)
        }
        var body = reply.body
        if (call.method == "GET" && call.path == "/api/profile" && reply.code == 200) {
            body = JSONObject(body).put("coins", coins(userId)).put("streak", streak(user)).toString()
        }
        StubBackend.Reply(reply.code, body, reply.type, reply.headers + headers(user, earned, if (reply.code in 200..299) cost else 0))
    }

    b.route("GET", "/api/gamification/wallet") { call, _ ->
        val user = call.user()
        val rates = ops().map { it to it.getJSONObject(plan(user)) }
        b.ok(JSONObject().put("coins", coins(user.getString("id"))).put("streak", streak(user))
            .put("earn_ops", JSONArray(rates.filter { it.second.optInt("coin_earn") > 0 }.map { (op, r) ->
                JSONObject().put("operation_name", op.getString("operation_name"))
                    .put("coin_earn", r.getInt("coin_earn")).put("daily_cap", r.optInt("daily_cap"))
            }))
            .put("spend_ops", JSONArray(rates.filter { it.second.optInt("cost") > 0 }.map { (op, r) ->
                JSONObject().put("operation_name", op.getString("operation_name"))
                    .put("operation_uri", op.getString("operation_uri")).put("coin_cost", r.getInt("cost"))
            })))
    }

    b.route("GET", "/api/coins/history") { call, _ ->
        val page = call.query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val limit = call.query["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: 10
        val all = history(call.userId!!).sortedByDescending { it.getString("created_at") }
        val rows = all.drop((page - 1) * limit).take(limit).map { JSONObject(it.toString()).apply { remove("user_id") } }
        b.ok(JSONObject().put("history", JSONArray(rows)).put("page", page).put("total", all.size))
    }

    b.route("GET", "/api/coins/milestones") { _, _ ->
        b.ok(JSONObject().put("milestones", b.list("coin_milestones")))
    }

    b.route("GET", "/api/gamification/economy") { _, _ ->
        fun side(r: JSONObject) = JSONObject().put("earn", r.optInt("coin_earn")).put("cost", r.optInt("cost"))
            .put("daily_cap", r.optInt("daily_cap")).put("max_per_lifetime", r.optInt("max_per_lifetime", -1))
        b.ok(JSONObject().put("operations", JSONArray(ops().map {
            JSONObject().put("operation_name", it.getString("operation_name")).put("operation_uri", it.getString("operation_uri"))
                .put("free", side(it.getJSONObject("free"))).put("pro", side(it.getJSONObject("pro")))
        })))
    }
}
