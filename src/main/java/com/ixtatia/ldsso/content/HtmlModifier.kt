/*
 * Rewrites HTML for display. It removes the link tags that HtmlAnalyzer reports as non-contact,
 * wraps fragments in html and body tags with an optional trailing style block, and inserts a
 * viewport meta tag after the head tag.
 */
package com.ixtatia.ldsso.content

internal class HtmlModifier(private val analyzer: HtmlAnalyzer) {

    companion object {
        private var HEAD_TAG = "<head>"
    }

    fun stripLinks(html: String): String {
        var htmlWithoutHyperlinks = html

        analyzer.extractLinks(html).forEach {
            if (!analyzer.isContactLink(it.link, it.linkText)) {
                // The whole matched tag is replaced, link text and trailing br included, and
                // String.replace removes every identical occurrence.
                htmlWithoutHyperlinks = htmlWithoutHyperlinks.replace(it.htmlTag, "")
            }
        }

        return htmlWithoutHyperlinks
    }

    fun wrapHtml(html: String): String {
        return wrapWithStyle(html, null)
    }

    fun wrapWithStyle(html: String, style: String?): String {
        return "<html><body ontouchstart=\"\">$html${style?.let { "<style>$it</style>" } ?: ""}</body></html>"
    }

    fun addViewport(html: String, targetDensityDpi: Int): String {
        // The viewport tag is only inserted when the document has exactly one head tag
        val parts = html.split(HEAD_TAG.toRegex()).dropLastWhile { it.isEmpty() }

        // For "a<head>b" the split gives ["a","b"] and the tag is inserted. For "x<head>", the
        // trailing empty part is dropped, leaving one part, so the HTML is returned unchanged.
        return if (parts.size == 2) {
            parts[0] + HEAD_TAG + "<meta name=\"viewport\" content=\"target-densitydpi=$targetDensityDpi\" />" + parts[1]
        } else {
            html
        }
    }
}
