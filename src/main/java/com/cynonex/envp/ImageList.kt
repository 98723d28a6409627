/*
 * Holds the JSON-mapped name list; getNameList only returns nameList.
 */
package com.cynonex.envp

/**
 * The imgNames argument of minioget: {"nameList":["a.png","b.png"]}.
 */
class ImageList {
    var nameList: List<String>? = null

    val getNameList: List<String>?
        get() = nameList
}
