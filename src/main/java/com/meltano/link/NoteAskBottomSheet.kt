/*
 * Shows a bottom sheet where the user asks a question about one note and sees the question and
 * answer as chat bubbles. The factory stores the bookmark id and note text in the arguments, and
 * the two properties read them back on each access. The send button and the keyboard's send action
 * both go through one check before calling sendQuestion. sendQuestion runs on the UI thread: it
 * reads the stored token, adds the user bubble and then posts JSON from a background thread, whose
 * result comes back through runOnUiThread. The isLoading flag is set before the request and
 * cleared on each reported outcome, and it blocks new sends in between.
 */
package com.meltano.link

import android.content.Context
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

class NoteAskBottomSheet : BottomSheetDialogFragment() {

    companion object {
        private val API_BASE = "https://app.example"

        fun newInstance(bookmarkId: String, noteContent: String): NoteAskBottomSheet {
            return NoteAskBottomSheet().apply {
                // Kept in the arguments, so a sheet the system recreates still knows its note.
                arguments = Bundle().apply {
                    putString("bookmark_id", bookmarkId)
                    putString("note_content", noteContent)
                }
            }
        }
    }

    /**
     * Both fall back to "" when the arguments or keys are missing, so an empty id gives the path
     * "/api/bookmarks//ask".
     */
    private val bookmarkId: String get() = arguments?.getString("bookmark_id") ?: ""
    private val noteContent: String get() = arguments?.getString("note_content") ?: ""
    private lateinit var recycler: RecyclerView
    private lateinit var chatInput: EditText
    private lateinit var btnSend: ImageView
    private lateinit var adapter: AiChatAdapter
    /**
     * Read and written only on the main thread: directly in sendQuestion and otherwise inside
     * runOnUiThread blocks.
     */
    private var isLoading = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.bottom_sheet_ai_chat, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recycler = view.findViewById(R.id.messagesRecycler)
        chatInput = view.findViewById(R.id.chatInput)
        btnSend = view.findViewById(R.id.btnSend)
        val btnClose = view.findViewById<ImageView>(R.id.btnClose)
        btnClose.setOnClickListener { dismiss() }

        adapter = AiChatAdapter(requireContext()) { }
        // stackFromEnd keeps a short conversation anchored to the bottom, the way chat lists
        // usually look.
        recycler.layoutManager = LinearLayoutManager(requireContext()).apply { stackFromEnd = true }
        recycler.adapter = adapter

        chatInput.hint = "Ask about this note..."
        val onSend = {
            val q = chatInput.text.toString().trim()
            if (q.isNotBlank() && !isLoading) {
                // The input is cleared before the request, so the text survives as the user
                // bubble.
                chatInput.text.clear()
                sendQuestion(q)
            }
        }
        btnSend.setOnClickListener { onSend() }
        chatInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                // Returning true consumes the send action; any other IME action returns false and
                // keeps its default handling.
                onSend(); true
            } else false
        }
    }

    private fun sendQuestion(question: String) {
        // With no stored token the question goes back into the input and this returns before
        // isLoading is set, so sending stays enabled.
        val token = requireContext().getSharedPreferences("avanlink_prefs", Context.MODE_PRIVATE)
            .getString("auth_token", null) ?: return chatInput.setText(question)
        // The user id is the "sub" claim of the token's JWT payload
        val userId = try {
            // For a token "aaa.bbb.ccc" the split gives three parts and p[1] is "bbb", the
            // payload; a token with no dot throws IndexOutOfBoundsException, which yields "".
            val p = token.split(".")
            // URL_SAFE decodes the '-' and '_' alphabet that JWT segments use.
            JSONObject(String(Base64.decode(p[1], Base64.URL_SAFE), Charsets.UTF_8)).optString("sub", "")
        } catch (_: Exception) { "" }

        isLoading = true
        adapter.addMessage(AiChatAdapter.ChatMessage.User(question))
        // After addMessage the new bubble is the last item, at index itemCount - 1.
        recycler.scrollToPosition(adapter.itemCount - 1)

        // Android forbids network calls on the main thread, so the request runs on a plain
        // background thread.
        thread {
            try {
                val url = URL("$API_BASE/api/bookmarks/$bookmarkId/ask")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.setRequestProperty("x-user-id", userId)
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput = true
                // Timeouts are in milliseconds: 15 s to connect and 30 s to read; a timeout throws
                // and ends in the catch block.
                conn.connectTimeout = 15000
                conn.readTimeout = 30000

                // page is always 1 and mode is always "note" for this sheet.
                val body = JSONObject().apply {
                    put("question", question)
                    put("content", noteContent)
                    put("page", 1)
                    put("mode", "note")
                }

                // The body is written and the writer closed before responseCode is read, which is
                // what completes the request.
                OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }

                // Only exactly 200 counts as success; any other status, including other 2xx codes,
                // shows the failure toast.
                if (conn.responseCode == 200) {
                    val text = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    // A JSON body without an "answer" key shows "No answer", while a body that is
                    // not JSON throws into the catch block.
                    val answer = JSONObject(text).optString("answer", "No answer")
                    // activity is null once the fragment is detached, and then the answer is
                    // dropped.
                    activity?.runOnUiThread {
                        adapter.addMessage(AiChatAdapter.ChatMessage.Ai(answer, emptyList()))
                        recycler.scrollToPosition(adapter.itemCount - 1)
                        isLoading = false
                    }
                } else {
                    activity?.runOnUiThread {
                        Toast.makeText(context ?: return@runOnUiThread, "AI request failed (${conn.responseCode})", Toast.LENGTH_SHORT).show()
                        isLoading = false
                    }
                }
                conn.disconnect()
            } catch (e: Exception) {
                // Any exception, including a malformed response body, shows this toast (none once
                // the sheet is closed) and re-enables sending.
                activity?.runOnUiThread {
                    Toast.makeText(context ?: return@runOnUiThread, "Network error", Toast.LENGTH_SHORT).show()
                    isLoading = false
                }
            }
        }
    }
}
