// Stand-in for the Cloud Storage server and its token endpoint, for the tests and the app's start: an
// in-process HTTP server on 127.0.0.1:18321 (the storage_host string and the token_uri of
// lens-upload-bucket.json) that keeps objects in memory. It serves tokens, object metadata, media
// downloads and multipart uploads.
package com.garmerex.lush.feeder.stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.zip.GZIPInputStream

object StorageStub {

    class StoredObject(val bytes: ByteArray, val metadata: Map<String, Any?>)

    /** Each bucket that exists, with its objects by name; any other bucket answers 404. */
    val buckets = mapOf("lens-image-store" to HashMap<String, StoredObject>())

    private val gson = Gson()

    init {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 18321), 0)
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    fun put(bucket: String, name: String, bytes: ByteArray, metadata: Map<String, Any?> = mapOf("name" to name)): StoredObject {
        val link = "http://127.0.0.1:18321/download/storage/v1/b/$bucket/o/${URLEncoder.encode(name, "UTF-8")}?alt=media"
        // Generation and metageneration are always 1, even on overwrite, where Cloud Storage gives
        // each write a new generation.
        val stored = StoredObject(bytes, metadata + mapOf("bucket" to bucket, "size" to "${bytes.size}",
                "generation" to "1", "metageneration" to "1", "mediaLink" to link))
        buckets.getValue(bucket)[name] = stored
        return stored
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        if (path == "/token") {
            // Any request gets this fixed token, where Google's token endpoint first checks the
            // signed assertion.
            return reply(exchange, 200, mapOf("access_token" to "stub-token", "token_type" to "Bearer", "expires_in" to 3600))
        }
        val bucket = path.substringAfter("/b/").substringBefore("/")
        val objects = buckets[bucket] ?: return notFound(exchange)
        // Every POST is taken as a multipart upload, whatever its uploadType.
        if (exchange.requestMethod == "POST") {
            return reply(exchange, 200, upload(exchange, bucket).metadata)
        }
        // Names come percent-encoded; a + in them is a plus sign, not a space.
        val stored = objects[URLDecoder.decode(path.substringAfter("/o/").replace("+", "%2B"), "UTF-8")]
                ?: return notFound(exchange)
        if (!path.startsWith("/download/")) {
            return reply(exchange, 200, stored.metadata)
        }
        val range = exchange.requestHeaders.getFirst("Range")
        // Only the range start is read, so bytes=0-99 still sends the whole rest, where Cloud
        // Storage stops at 99.
        val start = range?.substringAfter("bytes=")?.substringBefore("-")?.toInt() ?: 0
        if (range != null) {
            exchange.responseHeaders.set("Content-Range", "bytes $start-${stored.bytes.size - 1}/${stored.bytes.size}")
        }
        send(exchange, if (range == null) 200 else 206, stored.bytes.copyOfRange(start, stored.bytes.size), "application/octet-stream")
    }

    /** A multipart/related body: part one is the object's JSON metadata, part two its bytes. */
    private fun upload(exchange: HttpExchange, bucket: String): StoredObject {
        val gzip = exchange.requestHeaders.getFirst("Content-Encoding") == "gzip"
        val body = if (gzip) GZIPInputStream(exchange.requestBody) else exchange.requestBody
        val boundary = exchange.requestHeaders.getFirst("Content-Type").substringAfter("boundary=").trim('"')
        val parts = String(body.readBytes(), Charsets.ISO_8859_1).split("--$boundary").drop(1).dropLast(1)
                .map { it.substringAfter("\r\n\r\n").removeSuffix("\r\n") }
        @Suppress("UNCHECKED_CAST")
        val metadata = gson.fromJson(parts[0], Map::class.java) as Map<String, Any?>
        return put(bucket, metadata["name"] as String, parts[1].toByteArray(Charsets.ISO_8859_1), metadata)
    }

    private fun notFound(exchange: HttpExchange) =
            reply(exchange, 404, mapOf("error" to mapOf("code" to 404, "message" to "Not Found")))

    private fun reply(exchange: HttpExchange, status: Int, json: Map<String, Any?>) =
            send(exchange, status, gson.toJson(json).toByteArray(), "application/json")

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.write(body)
    }
}
