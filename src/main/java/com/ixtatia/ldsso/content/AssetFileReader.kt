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
        // readLine drops line terminators and nothing re-adds them, so "a\nb" comes back as "ab".
        val reader = BufferedReader(InputStreamReader(context.assets.open(fileName), encoding))
        val sb = StringBuilder()
        var line: String? = reader.readLine()

        while (line != null) {
            sb.append(line)
            line = reader.readLine()
        }

        reader.close()
        return sb.toString()
    }
}
