/*
 * Runs a chat in a bottom sheet: typed questions go to a search-chat endpoint, and answers come
 * back with their sources. onViewCreated connects the views and restores the saved conversation
 * from shared preferences. It also builds the ApiClient and routes both the send button and the
 * keyboard's send action to sendMessage. sendMessage posts the question on a worker thread and
 * hands the result back to the UI thread. There, saveHistory stores the last 20 messages and
 * setLoading reopens input.
 */
package com.meltano.link

import android.content.Context
import android.os.Bundle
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
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class AiChatBottomSheet : BottomSheetDialogFragment() {

    private lateinit var recycler:     RecyclerView
    private lateinit var chatInput:    EditText
    private lateinit var btnSend:      ImageView
    private lateinit var adapter:      AiChatAdapter
    private lateinit var apiClient:    ApiClient
    /**
     * True from a send until its reply or error is handled; sendMessage returns early while it is
     * set, so only one request is in flight at a time.
     */
    private var isLoading = false

    /**
     * Set only through newInstance, so it is null on a sheet the system rebuilt.
     */
    private var onBookmarkClick: ((JSONObject) -> Unit)? = null

    companion object {
        private const val API_BASE = "https://api.example"

        /**
         * The callback is set as a field on the new instance. A sheet that the system rebuilds
         * (after a rotation, say) has none, and its HomeActivity opens the clicked bookmark.
         */
        fun newInstance(onBookmarkClick: (JSONObject) -> Unit): AiChatBottomSheet {
            return AiChatBottomSheet().apply {
                this.onBookmarkClick = onBookmarkClick
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.bottom_sheet_ai_chat, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recycler  = view.findViewById(R.id.messagesRecycler)
        chatInput = view.findViewById(R.id.chatInput)
        btnSend   = view.findViewById(R.id.btnSend)

        view.findViewById<ImageView>(R.id.btnClose).setOnClickListener { dismiss() }

        // Prefers the callback field and otherwise falls back to SpeedDialOpenBookmark built from
        // the host when it is a HomeActivity; with neither, a bookmark click does nothing.
        adapter = AiChatAdapter(requireContext()) { bookmark ->
            (onBookmarkClick ?: (activity as? HomeActivity)?.let(::SpeedDialOpenBookmark))?.invoke(bookmark)
        }
        recycler.layoutManager = LinearLayoutManager(requireContext()).also {
            // Pins a short conversation to the bottom of the list, next to the input, instead of
            // the top.
            it.stackFromEnd = true
        }
        recycler.adapter = adapter

        // Restore chat history
        val prefs = requireContext().getSharedPreferences("avanlink_prefs", Context.MODE_PRIVATE)
        val saved = prefs.getString("ai_chat_history", null)
        if (!saved.isNullOrEmpty()) {
            // The catch wraps the whole loop, so a malformed entry stops the restore there, but
            // messages added before it stay shown; entries whose type is neither user nor ai are
            // skipped.
            try {
                val arr = JSONArray(saved)
                for (i in 0 until arr.length()) {
                    val item = arr.getJSONObject(i)
                    when (item.optString("type")) {
                        "user" -> adapter.addMessage(AiChatAdapter.ChatMessage.User(item.optString("text")))
                        "ai"   -> {
                            // A missing sources array restores the answer with an empty list.
                            val sourcesArr = item.optJSONArray("sources")
                            val sourcesList = mutableListOf<JSONObject>()
                            if (sourcesArr != null) {
                                for (j in 0 until sourcesArr.length()) {
                                    sourcesList.add(sourcesArr.getJSONObject(j))
                                }
                            }
                            adapter.addMessage(AiChatAdapter.ChatMessage.Ai(item.optString("answer"), sourcesList))
                        }
                    }
                }
                if (adapter.itemCount > 0) {
                    recycler.scrollToPosition(adapter.itemCount - 1)
                }
            } catch (e: Exception) {
                // Ignore parsing errors
            }
        }

        // The token lambda reads preferences every time it runs rather than capturing one value,
        // so a token saved later is picked up.
        apiClient = ApiClient(
            requireContext(),
            { requireContext().getSharedPreferences("avanlink_prefs", Context.MODE_PRIVATE).getString("auth_token", null) },
            {
                // Hops to the UI thread because the handler touches views and dismisses the sheet,
                // unless the sheet is already closed.
                activity?.runOnUiThread {
                    showError("Session expired. Please log in again.")
                    setLoading(false)
                    dismiss()
                }
            }
        )

        btnSend.setOnClickListener { sendMessage() }
        // Returning true consumes only the send action; any other IME action is left to default
        // handling.
        chatInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendMessage()
                true
            } else {
                false
            }
        }
    }

    private fun sendMessage() {
        val query = chatInput.text.toString().trim()
        // Blank or whitespace-only input is ignored, and so are presses while a request is
        // pending.
        if (query.isEmpty() || isLoading) return

        adapter.addMessage(AiChatAdapter.ChatMessage.User(query))
        chatInput.setText("")
        recycler.scrollToPosition(adapter.itemCount - 1)
        // The flag is set before the thread starts, so a quick second tap already sees isLoading
        // true.
        setLoading(true)

        // Run network call on background thread
        thread {
            val body = JSONObject().put("query", query).toString()
            // post returns the response directly, which is why the call sits on this worker thread
            // rather than the main thread.
            val response = apiClient.post("/api/search/chat", body)

            if (response.ok) {
                val responseJson = response.json()
                val answer = responseJson.optString("answer", "No response.")
                val sourcesArray = responseJson.optJSONArray("sources")
                val sourcesList = mutableListOf<JSONObject>()
                if (sourcesArray != null) {
                    for (i in 0 until sourcesArray.length()) {
                        val item = sourcesArray.getJSONObject(i)
                        // Sources with a missing or blank title are dropped before the cap below.
                        // For example, 7 sources with 2 untitled leave 5, and all 5 are shown.
                        if (item.optString("title", "").trim().isNotEmpty()) {
                            sourcesList.add(item)
                        }
                    }
                }
                // A sheet closed while the request ran has nothing left to show.
                activity?.runOnUiThread {
                    // requireContext in later steps would throw once the fragment is detached, so
                    // a result that arrives after dismissal is discarded.
                    if (!isAdded) return@runOnUiThread
                    adapter.addMessage(AiChatAdapter.ChatMessage.Ai(answer, sourcesList.take(5)))
                    recycler.scrollToPosition(adapter.itemCount - 1)
                    // Saving happens only after an answer, so a question whose request failed is
                    // stored only when a later reply triggers a save.
                    saveHistory()
                    setLoading(false)
                }
            } else {
                // Only 400 and 503 get specific text; every other failure shares the generic
                // message.
                val msg = when (response.code) {
                    400 -> "Please enter a valid question."
                    503 -> "AI service unavailable."
                    else -> "Something went wrong. Try again."
                }
                activity?.runOnUiThread {
                    if (!isAdded) return@runOnUiThread
                    showError(msg)
                    setLoading(false)
                }
            }
        }
    }

    private fun saveHistory() {
        val arr = JSONArray()
        // Keeps the newest 20 messages. With 25, messages 6 to 25 are saved, so the stored list
        // can begin with an answer whose question was cut off.
        val msgs = adapter.messages.takeLast(20)
        for (msg in msgs) {
            if (msg is AiChatAdapter.ChatMessage.User) {
                arr.put(JSONObject().put("type", "user").put("text", msg.text))
            } else if (msg is AiChatAdapter.ChatMessage.Ai) {
                val sources = JSONArray()
                for (source in msg.sources) {
                    sources.put(source)
                }
                arr.put(JSONObject().put("type", "ai").put("answer", msg.answer).put("sources", sources))
            }
        }
        requireContext().getSharedPreferences("avanlink_prefs", Context.MODE_PRIVATE)
            .edit().putString("ai_chat_history", arr.toString()).apply()
    }

    private fun setLoading(loading: Boolean) {
        // The send button is only dimmed, not disabled, so it stays clickable; sendMessage's
        // isLoading check is what blocks a second request.
        isLoading = loading
        btnSend.alpha = if (loading) 0.4f else 1f
        chatInput.isEnabled = !loading
    }

    private fun showError(msg: String) {
        Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
    }
}
