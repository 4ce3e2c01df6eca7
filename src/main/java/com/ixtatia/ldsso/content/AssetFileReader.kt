package com.ixtatia.ldsso.content

import android.content.Context
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

internal class AssetFileReader(
    private val context: Context,
    private val encoding: String
) {

    @Throws(IOException::class)
    fun readAsset(fileName: String): String {
        // readLine drops line terminators, so a newline is appended after each line. For example,
        // "a\nb" comes back as "a\nb\n".
        val reader = BufferedReader(InputStreamReader(context.assets.open(fileName), encoding))
        val sb = StringBuilder()
        var line: String? = reader.readLine()

        while (line != null) {
            sb.append(line).append('\n')
            line = reader.readLine()
        }

        reader.close()
        return sb.toString()
    }
}
