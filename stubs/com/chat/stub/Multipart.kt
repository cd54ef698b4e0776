// Part of the stand-in backend (ChatServer): reads a multipart/form-data body into its text
// fields and its file parts.
package com.chat.stub

class Multipart(contentType: String?, body: ByteArray) {

    class FilePart(val name: String, val type: String, val bytes: ByteArray)

    val fields = mutableMapOf<String, String>()
    val files = mutableMapOf<String, FilePart>()

    init {
        val boundary = contentType?.substringAfter("boundary=", "")?.trim('"').orEmpty()
        // ISO-8859-1 maps each byte to one char, so file bytes survive the split unchanged.
        val text = String(body, Charsets.ISO_8859_1)
        for (chunk in text.split("--$boundary").drop(1)) {
            if (chunk.startsWith("--")) break
            val head = chunk.substringBefore("\r\n\r\n")
            val content = chunk.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            val headers = String(head.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
            val name = Regex("""name="([^"]*)"""").find(headers)?.groupValues?.get(1) ?: continue
            val fileName = Regex("""filename="([^"]*)"""").find(headers)?.groupValues?.get(1)
            if (fileName == null) {
                fields[name] = String(content.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
            } else {
                val type = Regex("""Content-Type:\s*(\S+)""", RegexOption.IGNORE_CASE).find(headers)?.groupValues?.get(1)
                files[name] = FilePart(fileName, type ?: "application/octet-stream", content.toByteArray(Charsets.ISO_8859_1))
            }
        }
    }
}
