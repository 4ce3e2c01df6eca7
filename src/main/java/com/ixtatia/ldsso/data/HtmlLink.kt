package com.ixtatia.ldsso.data

/**
 * One link found in an html page: its target, its plain text and the whole tag it stands in.
 */
data class HtmlLink(val link: String, val linkText: String, val htmlTag: String)
