// Local stand-in for the app's CDN and image-fusion service.
// The tests and the README's start command run it on this machine; the app's
// HTTP client sends its CDN and fusion requests here instead of the real hosts.
package stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.Executors
import javax.imageio.ImageIO

class StubServer private constructor(server: HttpServer) {

    val url: String = "http://127.0.0.1:${server.address.port}"

    companion object {
        private const val CDN_PREFIX = "/AlbumMaster/"
        private const val FUSION_PATH = "/image/style/open/fusion"

        fun start(root: File = File("stubs/cdn")): StubServer {
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            server.createContext(CDN_PREFIX) { exchange -> handleCdn(exchange, root) }
            server.createContext(FUSION_PATH) { exchange -> handleFusion(exchange) }
            server.executor = Executors.newFixedThreadPool(4)
            server.start()
            return StubServer(server)
        }

        private fun handleCdn(exchange: HttpExchange, root: File) {
            exchange.use {
                it.requestBody.readBytes()
                val path = it.requestURI.path
                if (it.requestMethod != "GET") {
                    send(it, 405, "text/plain", "method not allowed".toByteArray())
                    return
                }
                val rel = path.removePrefix(CDN_PREFIX)
                val file = File(root, rel)
                if (rel.isEmpty() || rel.contains("..") || !file.isFile) {
                    send(it, 404, "text/plain", "not found".toByteArray())
                    return
                }
                val type = when (file.extension.lowercase()) {
                    "png" -> "image/png"
                    "jpg", "jpeg" -> "image/jpeg"
                    else -> "application/octet-stream"
                }
                send(it, 200, type, file.readBytes())
            }
        }

        private fun handleFusion(exchange: HttpExchange) {
            exchange.use {
                val body = it.requestBody.readBytes().toString(Charsets.UTF_8)
                if (it.requestMethod != "POST" || it.requestURI.path != FUSION_PATH) {
                    send(it, 404, "text/plain", "not found".toByteArray())
                    return
                }
                val result = JsonObject()
                val json = try {
                    JsonParser.parseString(body).asJsonObject
                } catch (e: Exception) {
                    null
                }
                val image = json?.let { decodeImage(it, "image") }
                val template = json?.let { decodeImage(it, "imageTemplate") }
                when {
                    json == null -> fail(result, "bad json")
                    image == null -> fail(result, "image is missing or not an image")
                    template == null -> fail(result, "imageTemplate is missing or not an image")
                    else -> {
                        val out = ByteArrayOutputStream()
                        ImageIO.write(blend(image, template), "png", out)
                        result.addProperty("code", 6000)
                        result.addProperty("msg", "success")
                        result.addProperty("records", Base64.getEncoder().encodeToString(out.toByteArray()))
                    }
                }
                send(it, 200, "application/json; charset=utf-8", result.toString().toByteArray(Charsets.UTF_8))
            }
        }

        private fun fail(result: JsonObject, reason: String) {
            result.addProperty("code", 4001)
            result.addProperty("msg", reason)
        }

        private fun decodeImage(json: JsonObject, field: String): BufferedImage? {
            return try {
                val value = json.get(field)
                if (value == null || !value.isJsonPrimitive) return null
                val bytes = Base64.getMimeDecoder().decode(value.asString)
                ImageIO.read(ByteArrayInputStream(bytes))
            } catch (e: Exception) {
                null
            }
        }

        private fun blend(image: BufferedImage, template: BufferedImage): BufferedImage {
            val width = image.width
            val height = image.height
            val scaled = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
            val g = scaled.createGraphics()
            g.drawImage(template, 0, 0, width, height, null)
            g.dispose()
            val result = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
            for (y in 0 until height) {
                for (x in 0 until width) {
                    val a = image.getRGB(x, y)
                    val b = scaled.getRGB(x, y)
                    val r = (((a shr 16) and 0xFF) + ((b shr 16) and 0xFF)) / 2
                    val gr = (((a shr 8) and 0xFF) + ((b shr 8) and 0xFF)) / 2
                    val bl = ((a and 0xFF) + (b and 0xFF)) / 2
                    result.setRGB(x, y, (r shl 16) or (gr shl 8) or bl)
                }
            }
            return result
        }

        private fun send(exchange: HttpExchange, status: Int, type: String, bytes: ByteArray) {
            exchange.responseHeaders.set("Content-Type", type)
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
    }
}
