package com.chat.client.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.chat.client.R
import com.chat.client.api.ApiClient
import com.chat.client.api.models.Chat

/**
 * One row per chat: its avatar, or a circle in its colour with the circle's emoji or the name's
 * initials, and its name. A tap hands the chat to onClick.
 */
class ChatListAdapter(private val onClick: (Chat) -> Unit) : RecyclerView.Adapter<ChatListAdapter.ChatViewHolder>() {

    private val chats = mutableListOf<Chat>()

    /** The whole list is replaced on every load and poll. */
    fun updateChats(newChats: List<Chat>) {
        chats.clear()
        chats.addAll(newChats)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatViewHolder =
        ChatViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_chat, parent, false))

    override fun onBindViewHolder(holder: ChatViewHolder, position: Int) {
        val chat = chats[position]
        holder.tvName.text = chat.name
        val emoji = faToEmoji(chat.circleIcon)
        val fallback = CircleDrawable(chat.color ?: "#258f83", emoji.ifEmpty { initials(chat.name) })
        val avatarUrl = chat.avatarUrl
        if (avatarUrl.isNullOrEmpty()) {
            holder.ivAvatar.setImageDrawable(fallback)
        } else {
            val url = if (avatarUrl.startsWith("http://") || avatarUrl.startsWith("https://")) avatarUrl
            else ApiClient.BASE_URL + avatarUrl
            holder.ivAvatar.load(url) {
                crossfade(true)
                error(fallback)
            }
        }
        holder.itemView.setOnClickListener { onClick(chat) }
    }

    override fun getItemCount() = chats.size

    private fun initials(name: String): String {
        val parts = name.trim().split("\\s+".toRegex()).filter { it.isNotEmpty() }
        return when {
            parts.isEmpty() -> "?"
            parts.size >= 2 -> "${parts[0].first()}${parts[1].first()}".uppercase()
            else -> parts[0].take(2).uppercase()
        }
    }

    class ChatViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivAvatar: ImageView = view.findViewById(R.id.ivChatAvatar)
        val tvName: TextView = view.findViewById(R.id.tvChatName)
    }
}
