package com.ixtatia.ldsso.data

import java.io.Serializable
import java.util.Date

/**
 * One html document of legal information and the time it was loaded or downloaded.
 */
class LegalInfo(val htmlContent: String, val date: Date) : Serializable
