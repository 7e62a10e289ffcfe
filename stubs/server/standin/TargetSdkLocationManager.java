/*
 * A fix to Robolectric, the app's host here, so that the app runs as on a phone: Robolectric's
 * LocationManager refuses GpsStatus listeners on every API level above 30, while Android refuses
 * them only to apps that target a level above 30. The app targets 22, so its listener is taken
 * and removed (a host without GPS hardware never calls it). Registered in robolectric.properties.
 */
package standin;

import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class TargetSdkLocationManager extends ShadowLocationManager {

	@Override
	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.R)
			return super.addGpsStatusListener(listener);
		// Unlike Android, this stub never keeps the listener, so it is never called.
		return true;
	}

	@Override
	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.R)
			super.removeGpsStatusListener(listener);
	}
}
