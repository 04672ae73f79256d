/*
 * Shows a chat transcript in a RecyclerView, where user messages are plain text and AI answers
 * also carry a ranked, tappable list of sources. New messages go in through addMessage, which
 * appends and notifies the adapter. getItemViewType maps each sealed subtype to a view type. Both
 * holders inflate one shared layout and show only their own container. Tapping a source row passes
 * that source's JSON object to the callback given to the constructor.
 */
package com.meltano.link

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject

class AiChatAdapter(
    private val context: Context,
    private val onSourceClick: (JSONObject) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    sealed class ChatMessage {
        data class User(val text: String) : ChatMessage()
        data class Ai(val answer: String, val sources: List<JSONObject>) : ChatMessage()
    }

    /**
     * List position equals adapter position. Add through addMessage so the adapter is told about
     * the insert, since a direct add here sends no notification.
     */
    val messages = mutableListOf<ChatMessage>()

    companion object {
        private const val TYPE_USER = 0
        private const val TYPE_AI = 1
    }

    fun addMessage(msg: ChatMessage) {
        messages.add(msg)
        // The new message is always last, so only that one position is announced and earlier rows
        // are not rebound.
        notifyItemInserted(messages.size - 1)
    }

    override fun getItemCount() = messages.size

    override fun getItemViewType(position: Int): Int {
        return when (messages[position]) {
            is ChatMessage.User -> TYPE_USER
            is ChatMessage.Ai -> TYPE_AI
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_chat_message, parent, false)
        // Any view type other than TYPE_USER gets an AiVH, even though both holders use the same
        // inflated layout.
        return if (viewType == TYPE_USER) UserVH(view) else AiVH(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val msg = messages[position]
        // The casts hold because the holder was created for the view type that getItemViewType
        // derived from this same message.
        when (msg) {
            is ChatMessage.User -> (holder as UserVH).bind(msg)
            is ChatMessage.Ai -> (holder as AiVH).bind(msg)
        }
    }

    inner class UserVH(view: View) : RecyclerView.ViewHolder(view) {
        private val userContainer: LinearLayout = view.findViewById(R.id.userContainer)
        private val aiContainer: LinearLayout = view.findViewById(R.id.aiContainer)
        private val userText: TextView = view.findViewById(R.id.userText)

        fun bind(msg: ChatMessage.User) {
            // The shared layout contains both containers, so the unused one must be hidden.
            userContainer.visibility = View.VISIBLE
            aiContainer.visibility = View.GONE
            userText.text = msg.text
        }
    }

    inner class AiVH(view: View) : RecyclerView.ViewHolder(view) {
        private val userContainer: LinearLayout = view.findViewById(R.id.userContainer)
        private val aiContainer: LinearLayout = view.findViewById(R.id.aiContainer)
        private val aiText: TextView = view.findViewById(R.id.aiText)
        private val sourcesContainer: LinearLayout = view.findViewById(R.id.sourcesContainer)

        fun bind(msg: ChatMessage.Ai) {
            userContainer.visibility = View.GONE
            aiContainer.visibility = View.VISIBLE
            aiText.text = msg.answer

            // Clearing first keeps rows from an earlier answer from piling up when this holder is
            // recycled.
            sourcesContainer.removeAllViews()
            val inflater = LayoutInflater.from(context)
            msg.sources.forEachIndexed { index, source ->
                val sourceView = inflater.inflate(R.layout.item_chat_source, sourcesContainer, false)
                // Ranks are 1-based, so the first source shows 1.
                sourceView.findViewById<TextView>(R.id.sourceRank).text = (index + 1).toString()
                sourceView.findViewById<TextView>(R.id.sourceTitle).text = source.optString("title")
                val urlStr = source.optString("url")
                // Show only the host when the URL parses; otherwise fall back to the raw string
                val domain = try { Uri.parse(urlStr).host ?: urlStr } catch (_: Exception) { urlStr }
                sourceView.findViewById<TextView>(R.id.sourceDomain).text = domain
                val score = source.optDouble("score", 0.0)
                // A missing or non-numeric score shows as 0.00. Otherwise it is rounded to two
                // decimals in the default locale, so 0.876 becomes 0.88.
                sourceView.findViewById<TextView>(R.id.sourceScore).text = String.format("%.2f", score)
                
                sourceView.setOnClickListener { onSourceClick(source) }
                sourcesContainer.addView(sourceView)
            }
        }
    }
}
