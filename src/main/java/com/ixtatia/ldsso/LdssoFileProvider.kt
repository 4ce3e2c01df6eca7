package com.ixtatia.ldsso

import androidx.core.content.FileProvider

/**
 * Simple FileProvider implementation, needed to share files between different apps.
 */
class LdssoFileProvider : FileProvider()
