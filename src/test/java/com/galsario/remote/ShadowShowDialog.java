package com.galsario.remote;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Lets showDialog run as on a device: Robolectric's own version calls only onCreateDialog(int) and
 * prepares a dialog once, while the app overrides onCreateDialog(int, Bundle) and prepares on each show.
 */
@Implements(Activity.class)
public class ShadowShowDialog extends ShadowActivity {
	@RealObject Activity real;

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		return reflector(ActivityReflector.class, real).showDialog(id, args);
	}

	@ForType(Activity.class)
	interface ActivityReflector {
		@Direct boolean showDialog(int id, Bundle args);
	}
}
