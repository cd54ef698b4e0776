package com.chat.client.ui

/**
 * Circle icons come as Font Awesome class names ("fa-music", "fas fa-paint-brush"); the app shows
 * them as emoji.
 */
private val FA_EMOJI = mapOf(
    "music" to "🎵", "guitar" to "🎸", "microphone" to "🎤", "drum" to "🥁",
    "paint-brush" to "🎨", "palette" to "🎨", "camera" to "📷", "film" to "🎬",
    "theater-masks" to "🎭", "book" to "📚", "book-open" to "📖", "pen" to "🖊️",
    "code" to "💻", "laptop-code" to "💻", "laptop" to "💻", "robot" to "🤖",
    "flask" to "🧪", "atom" to "⚛️", "calculator" to "🧮", "chess" to "♟️",
    "globe" to "🌍", "language" to "🗣️", "futbol" to "⚽", "basketball-ball" to "🏀",
    "running" to "🏃", "dumbbell" to "🏋️", "swimmer" to "🏊", "tree" to "🌳",
    "leaf" to "🍃", "star" to "⭐", "heart" to "❤️", "users" to "👥",
    "graduation-cap" to "🎓", "puzzle-piece" to "🧩", "tools" to "🛠️", "cut" to "✂️"
)

/** The emoji for the first known icon name in [icon]; "" for null, blank or unknown names. */
fun faToEmoji(icon: String?): String {
    if (icon.isNullOrBlank()) return ""
    return icon.trim().split("\\s+".toRegex())
        .firstNotNullOfOrNull { FA_EMOJI[it.removePrefix("fa-")] } ?: ""
}
