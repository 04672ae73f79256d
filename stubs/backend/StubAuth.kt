/*
 * Stub backend, part of StubBackend: sign-in, token refresh, consent, the profile and client error reports;
 * and a plain stand-in for the site's own sign-in page (https://app.example/login, which the login screen's
 * "Sign in with the site" opens), whose form sends the seeded pair on to the app's link back with its tokens
 * and the app's `state`.
 */
package stubs

import java.net.URLEncoder
import org.json.JSONObject

fun installAuth(b: StubBackend) {
    fun tokens(userId: String) = JSONObject()
        .put("access_token", b.issueAccessToken(userId))
        .put("refresh_token", b.issueRefreshToken(userId))

    fun userFor(email: String?, password: String?) = b.list("users").objects().firstOrNull {
        it.optString("email").equals(email, ignoreCase = true) && it.optString("password") == password
    }

    b.route("POST", "/api/auth/login", auth = false) { call, _ ->
        val body = call.json()
        val user = userFor(body.optString("email"), body.optString("password"))
        if (user == null) b.error(401, "wrong email or password") else b.ok(tokens(user.getString("id")))
    }

    // The site's sign-in page: a wrong pair gets the form again; the right one goes to the app's link back,
    // with the app's one-time `state` that came in the page's address.
    fun form(state: String) = "<html><body><form method=\"post\" action=\"/login?state=${URLEncoder.encode(state, "UTF-8")}\">" +
        "<input name=\"email\"><input name=\"password\" type=\"password\"><button>Sign in</button></form></body></html>"
    b.route("GET", "/login", host = "app.example", auth = false) { call, _ -> StubBackend.Reply(200, form(call.query["state"].orEmpty()), "text/html") }
    b.route("POST", "/login", host = "app.example", auth = false) { call, _ ->
        val fields = call.form()
        val state = call.query["state"].orEmpty()
        val user = userFor(fields["email"], fields["password"]) ?: return@route StubBackend.Reply(200, form(state), "text/html")
        val t = tokens(user.getString("id"))
        val back = "https://app.example/auth/callback?at=${URLEncoder.encode(t.getString("access_token"), "UTF-8")}" +
            "&rt=${URLEncoder.encode(t.getString("refresh_token"), "UTF-8")}&state=${URLEncoder.encode(state, "UTF-8")}"
        StubBackend.Reply(302, "", "text/html", mapOf("Location" to back))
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
