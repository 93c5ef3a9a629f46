package xyz.jaltadex.client

/** Ответ API: статус, заголовки и тело. */
data class HttpReply(
    val status: Int,
    val headers: Map<String, List<String>>,
    val body: String,
)
