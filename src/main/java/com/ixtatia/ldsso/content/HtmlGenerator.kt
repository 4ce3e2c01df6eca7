/*
 * Builds a stylesheet link tag whose href points at the named file under a relative css/ folder.
 */
package com.ixtatia.ldsso.content

internal class HtmlGenerator {

    fun buildStylesheetLink(cssFileName: String): String {
        return "<link " +
                "rel=\"stylesheet\" " +
                "type=\"text/css\" " +
                "href=\"css/$cssFileName\" " +
                "/>"
    }
}
