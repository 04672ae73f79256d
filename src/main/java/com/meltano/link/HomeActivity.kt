package com.meltano.link

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.concurrent.thread

/** The app's main screen. */
class HomeActivity : BaseActivity() {

    companion object {
        private const val REQ_CONSENT = 2001
    }

    lateinit var apiClient: ApiClient
    private lateinit var notesRecycler: RecyclerView

    val token: String? get() = getSharedPreferences("avanlink_prefs", MODE_PRIVATE).getString("auth_token", null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ClientLogger.installCrashHandler(this)
        ClientLogger.flushPendingCrash(this)
        ClientLogger.reportExitReasons(this)
        setContentView(R.layout.activity_home)
        apiClient = makeApiClient()
        notesRecycler = findViewById(R.id.notesRecyclerView)
        notesRecycler.layoutManager = GridLayoutManager(this, 2).apply { spanSizeLookup = NoteSpanSizeLookup() }
        checkConsent()
    }

    override fun onResume() {
        super.onResume()
        token?.let { loadNoteWrappers(it) }
    }

    /** The note folders, then every folder's notes newest first, in one list under the folder strip. */
    fun loadNoteWrappers(token: String) = thread {
        val res = apiClient.get("/api/note-wrappers")
        val wrappers = res.jsonOrNull()?.optJSONArray("wrappers")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        val notes = wrappers.orEmpty().flatMap { w ->
            val a = apiClient.get("/api/note-wrappers/${w.optString("id")}/notes").jsonOrNull()?.optJSONArray("notes")
            (0 until (a?.length() ?: 0)).map { a!!.getJSONObject(it) }
        }.sortedByDescending { it.optString("created_at") }
        runOnUiThread {
            notesRecycler.adapter = if (wrappers == null) NoteListAdapter(emptyList(), onClick = LoadNoteWrappersNoOp)
            else ConcatAdapter(
                NoteWrapperAdapter(wrappers, OpenWrapperAction(this)),
                NoteListAdapter(notes, wrappers, onClick = OpenNoteAction(this), onMove = NoteWrapperMoveHandler(this))
            )
        }
    }

    /** Consent is asked for while the profile says it has not been given. */
    private fun checkConsent() = thread {
        val res = apiClient.get("/api/profile")
        if (res.ok && !res.json().optBoolean("consent_given")) {
            runOnUiThread { startActivityForResult(Intent(this, ConsentActivity::class.java), REQ_CONSENT) }
        }
    }
}
