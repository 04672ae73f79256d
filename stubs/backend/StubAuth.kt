/* Stub backend, part of StubBackend: sign-in, token refresh, consent, the profile and client error reports. */
package stubs

import org.json.JSONObject

fun installAuth(b: StubBackend) {
    fun tokens(userId: String) = JSONObject()
        .put("access_token", b.issueAccessToken(userId))
        .put("refresh_token", b.issueRefreshToken(userId))

    b.route("POST", "/api/auth/login", auth = false) { call, _ ->
        val body = call.json()
        val user = b.list("users").objects().firstOrNull {
            it.optString("email").equals(body.optString("email"), ignoreCase = true) &&
                it.optString("password") == body.optString("password")
        }
        if (user == null) b.error(401, "wrong email or password") else b.ok(tokens(user.getString("id")))
    }

    b.route("POST", "/api/auth/refresh", auth = false) { call, _ ->
        val known = b.db.optJSONObject("refresh_tokens") ?: JSONObject()
        val token = call.json().optString("refresh_token")
        val userId = known.optString(token).takeIf { it.isNotEmpty() }
        // A new refresh token each time; the old one stays good, so calls that refresh at once all succeed.
        if (userId == null) b.error(401, "unknown refresh token") else b.ok(tokens(userId))
    }

    b.route("POST", "/api/user/consent") { call, _ ->
        call.user().put("consent_given", true)
        b.ok(JSONObject().put("ok", true))
    }

    b.route("GET", "/api/profile") { call, _ ->
        val profile = JSONObject(call.user().toString())
        profile.remove("password")
        b.ok(profile)
    }

    b.route("POST", "/api/log/client-error") { call, _ ->
        b.list("client_errors").put(call.json().put("user_id", call.userId))
        b.ok(JSONObject().put("ok", true))
    }
}
