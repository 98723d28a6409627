/*
 * Mapped from JSON: each ImageItem pairs an object name with the local file to upload.
 */
package com.cynonex.envp

/**
 * The imgFiles argument of minioput: {"minio":[{"name":"a.png","imgPath":"/abs/a.png"}]}.
 */
class ImageMessage {
    var minio: List<ImageItem>? = null

    class ImageItem {
        var name: String = ""
        var imgPath: String = ""
    }
}
