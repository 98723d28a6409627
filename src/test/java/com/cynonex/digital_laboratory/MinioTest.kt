/*
 * Tests minioput and minioget against a local S3-compatible server on MINIO_PORT. args builds the
 * shared call arguments with a per-run uid, so each run writes under fresh keys. put writes real
 * temporary files and sends them as one imgFiles JSON.
 */
package com.cynonex.digital_laboratory

import io.minio.MinioClient
import io.minio.StatObjectArgs
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket
import java.net.URL

/** Needs the MinIO stand-in: bash stubs/s3rver/start.sh (port from MINIO_PORT, else 9000). */
@RunWith(RobolectricTestRunner::class)
class MinioTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val port = (System.getenv("MINIO_PORT") ?: "9000").toInt()
    private val uid = "user-${System.nanoTime()}"

    private fun args(vararg extra: Pair<String, Any?>) = mapOf("keyid" to "S3RVER", "sec" to "S3RVER",
        "token" to "session", "uid" to uid, "bucketName" to "images", "imgType" to "pic",
        "minioIp" to "127.0.0.1", "minioPort" to port) + extra

    private fun put(main: MainActivity, bucket: String, vararg names: String): Answer {
        // Each file's content is "image NAME", so its length tells the expected object size.
        val files = names.joinToString(",") { name ->
            val file = folder.newFile(name).apply { writeText("image $name") }
            """{"name":"$name","imgPath":"${file.absolutePath}"}"""
        }
        return DartSide.call(main, "minioput", args("bucketName" to bucket, "imgFiles" to """{"minio":[$files]}"""))
    }

    @Test
    fun minioputUploadsEachFileUnderTypeUidAndName() {
        val answer = put(DartSide.launch(), "images", "a.png", "b.png")
        // Success answers true, delivered on the main looper thread.
        assertEquals(true, answer.value)
        assertTrue(answer.onMainThread)

        val server = MinioClient.builder().endpoint("127.0.0.1", port, false).credentials("S3RVER", "S3RVER").build()
        for (name in listOf("a.png", "b.png")) {
            // Objects are keyed imgType/uid/name, here pic/uid/a.png.
            val stat = server.statObject(StatObjectArgs.builder().bucket("images").`object`("pic/$uid/$name").build())
            assertEquals("image $name".length.toLong(), stat.size())
        }
    }

    @Test
    fun minioputAnswersFalseWhenAFileDoesNotGoUp() {
        // An upload to a bucket that does not exist answers false, and so does a file path that
        // does not exist.
        assertEquals(false, put(DartSide.launch(), "no-such-bucket", "a.png").value)

        val missing = """{"minio":[{"name":"gone.png","imgPath":"${folder.root}/gone.png"}]}"""
        assertEquals(false, DartSide.call(DartSide.launch(), "minioput", args("imgFiles" to missing)).value)
    }

    @Test
    fun miniogetSignsEachNameAndTheDefaultForAMissingOne() {
        val main = DartSide.launch()
        put(main, "images", "a.png")

        val urls = DartSide.call(main, "minioget", args("imgNames" to """{"nameList":["a.png","gone.png"]}""")).value as List<*>

        // Each name becomes a URL whose path is bucket/imgType/uid/name; a name with no object
        // maps to the fixed default path instead.
        assertEquals(listOf("/images/pic/$uid/a.png", "/images/default/default/default.png"), urls.map { URL(it as String).path })
        // The first URL downloads the uploaded bytes with no credentials of its own.
        assertArrayEquals("image a.png".toByteArray(), URL(urls[0] as String).readBytes())
    }

    @Test
    fun miniogetAnswersAnErrorWhenTheServerFails() {
        val names = "imgNames" to """{"nameList":["a.png"]}"""
        // A missing bucket answers an error, not a list of defaults.
        val missingBucket = DartSide.call(DartSide.launch(), "minioget", args(names, "bucketName" to "no-such-bucket"))
        assertTrue(missingBucket.text, missingBucket.text.startsWith("error"))

        // ServerSocket(0) takes a free port and use closes it, so nothing listens there when
        // minioget connects.
        val closed = ServerSocket(0).use { it.localPort }
        val unreachable = DartSide.call(DartSide.launch(), "minioget", args(names, "minioPort" to closed))
        assertTrue(unreachable.text, unreachable.text.startsWith("error"))
    }
}
