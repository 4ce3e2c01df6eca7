/*
 * Finds anchor elements in an HTML string with regular expressions and turns each href in them
 * into an HtmlLink. Each HtmlLink holds the URL, the anchor's text converted to plain text by the
 * platform Html parser, and the whole matched tag, including a br tag that directly follows it. A
 * separate check picks out phone and mail links.
 */
package com.ixtatia.ldsso.content

import android.os.Build
import android.text.Html
import com.ixtatia.ldsso.data.HtmlLink
import java.util.regex.Pattern

internal open class HtmlAnalyzer {

    companion object {
        private const val LINKS_REGEX = "(?i)<a ([^>]+)>(.+?)</a>(<br([^>]+)?>)?"
        private const val HREF_REGEX = "href=\\\"(.*?)\\\""
    }

    fun extractLinks(html: String): ArrayList<HtmlLink> {
        val matcher = Pattern.compile(LINKS_REGEX).matcher(html)
        val result = ArrayList<HtmlLink>()

        while (matcher.find()) {
            val attributes = matcher.group(1)
            val linkText = toPlainText(matcher.group(2))
            val pMatcher = Pattern.compile(HREF_REGEX).matcher(attributes)

            while (pMatcher.find()) {
                val link = pMatcher.group(1)
                // Every href in the same anchor yields its own entry, and these entries share this
                // one htmlTag.
                val htmlTag = matcher.group(0)
                result.add(HtmlLink(link, linkText, htmlTag))
            }
        }

        return result
    }

    protected open fun toPlainText(text: String): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString()
        } else {
            @Suppress("DEPRECATION") Html.fromHtml(text).toString()
        }
    }

    /**
     * && binds tighter than ||, so any link containing "tel:" counts as contact, while a "mailto:"
     * link also needs an "@" in its text.
     */
    fun isContactLink(link: String, linkText: String) =
        link.contains("tel:") || link.contains("mailto:") && linkText.contains("@")
}
