/*
 * The host (Robolectric) answers the picture annotation's question for the largest texture as a device's GPU does:
 * EGL (javax.microedition.khronos.egl) has no natives under Robolectric, and its classes are loaded outside the
 * sandbox, so they can't be shadowed themselves. Registered for the start and every test in robolectric.properties.
 */
package com.ixtatia.digitalsignature.android.start;

import com.evberel.ui.PictureAnnotationTouchImageView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowView;

/**
 * Extends ShadowView, so the rest of the view keeps Robolectric's view behaviour; only the static
 * size query is answered here.
 */
@Implements(PictureAnnotationTouchImageView.class)
public class ShadowPictureAnnotationTouchImageView extends ShadowView
{
	/** The largest pbuffer side (EGL_MAX_PBUFFER_WIDTH) of the configurations of a tablet's GPU. */
	@Implementation
	protected static int getMaxTextureSize()
	{
		return 4096;
	}
}
