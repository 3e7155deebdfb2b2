/*
 * Forwards each remote call to the NaoLocationService it wraps, gated by key level. The
 * configuration, logging and database calls need level 3 or above, while getAccuracy, clearClient
 * and the four replay controls need exactly 4. Version queries, the compatibility check and client
 * registration run at any level. Several methods forward to a service method with a different
 * name, so the target call shows what happens; for example, stopTracking starts replay and
 * startTracking pauses the replay timer.
 */
package com.Quasalix.Indooroopilly;

import android.os.RemoteException;
import android.util.Log;

/**
 * Binder that forwards remote calls to the service. Every call checks service.getKeyLevel() first, and
 * calls made before the needed state are dropped silently rather than held back.
 */
final class LocationServiceBinder extends INaoLocationService.Stub {

	/**
	 * Set once in the constructor. Each gate queries getKeyLevel afresh, so a level change takes
	 * effect on the next call.
	 */
	private NaoLocationService service;

	LocationServiceBinder(NaoLocationService service) {
		this.service = service;
	}

	@Override
	public final double getAccuracy() {
		// Below level 4 callers get 0 instead of the estimate, with no sign that the call was
		// refused.
		if(service.getKeyLevel() == 4) {
			return service.getEstimatedAccuracy();
		} else {
			return 0;
		}
	}

	@Override
	public final void clearState() throws RemoteException {
		// Clearing state here means stopping the service's logging.
		if(service.getKeyLevel() < 3) return;
		
		service.stopLogging();
	}

	@Override
	public final void reportFix(long timestamp, double lng, double lat, double alt,
			int position) {
		if(service.getKeyLevel() < 3) return;
		// The service receives latitude before longitude, the reverse of this method's parameter
		// order.
		service.logMarker(timestamp, lat, lng, alt, position);
	}

	@Override
	public final void setDataPath(String folder) {
		if(service.getKeyLevel() < 3) return;
		// The folder is handed to the service's logon.
		service.logon(folder);
	}

	@Override
	public final void setLogLevel(String tag, int level) throws RemoteException {
		if(service.getKeyLevel() < 3) return;
		service.startLogging(tag, level);
	}

	@Override
	public final void setConfig(String groupName, String entryName, String value) {
		if(service.getKeyLevel() < 3) return;
		// The three strings go to uploadLog unchanged.
		service.uploadLog(groupName, entryName, value);
	}

	@Override
	public final void setConfigExtended(String groupName, String entryName,
			String value, String creator) {
		if(service.getKeyLevel() < 3) return;
		service.updateMaps(groupName, entryName, value,
				creator);
	}

	@Override
	public final void setEnabled(boolean enabled) {
		if(service.getKeyLevel() < 3) return;
		// Toggles the service's Wi-Fi setting.
		service.setWifiEnabled(enabled);
	}

	@Override
	public final void setLogging(boolean enabled, String baseName, String basePath) {
		if(service.getKeyLevel() < 3) return;
		service.setRecordingPaths(enabled, baseName, basePath);
	}

	@Override
	public final void setSensorFlags(boolean state, boolean steps, boolean mag,
			boolean step) {
		if(service.getKeyLevel() < 3) return;
		service.setSensorOptions(state, steps, mag, step);
	}

	@Override
	public final void stopTracking() {
		// At level 4 this starts replay; at any other level it does nothing.
		if(service.getKeyLevel() == 4) {
			service.startReplay();
		}

	}

	@Override
	public final void clearClient(String id) throws RemoteException {
		if(service.getKeyLevel() == 4) {
			// The id is passed to setRSensorSource, and only at level 4.
			service.setRSensorSource(id);
		}
	}

	@Override
	public final void setDatabase(String filename, String graphName, String fallback) {
		if(service.getKeyLevel() < 3) return;
		service.generatePdb(filename, graphName, fallback);
	}

	@Override
	public final void startTracking() {
		if(service.getKeyLevel() == 4) {
			// Pauses the replay timer instead of starting anything.
			service.pauseReplayTimer();
		}

	}

	@Override
	public final void loadData(String folder, String version, String filenames) {
		if(service.getKeyLevel() < 3) return;
		// Forwards to uploadFeedback with the arguments in the same order.
		service.uploadFeedback(folder, version, filenames);

	}

	@Override
	public final void shutdown() {
		if(service.getKeyLevel() == 4) {
			// Resumes the replay timer at level 4 instead of stopping the service.
			service.resumeReplayTimer();
		}
	}

	@Override
	public final void initialize(String assetFilename, String basePath, String data) {
		if(service.getKeyLevel() < 3) return;

		service.updatePdbs(assetFilename, basePath, data);
	}

	@Override
	public final void close() {
		if(service.getKeyLevel() == 4) {
			// Stops replay, at level 4 only.
			service.stopReplay();
		}
	}

	/**
	 * This query and the next two have no key-level gate.
	 */
	@Override
	public final String getDatabaseVersions() {
		return service.getNativeDescription();
	}
	
	@Override
	public final String getSoftwareVersion() {
		return service.getNaoVersion();
	}

	@Override
	public final boolean isDeviceCompatible() {
		return service.isDeviceCompatible();
	}

	@Override
	public final void registerClient(INaoLocationListener client, String replayFolder) throws RemoteException {
        // The current time in milliseconds is reduced modulo 2^32 in double arithmetic and
        // rounded, so it stays between 0 and 4,294,967,295. It appears only in the log line.
        long milliseconds = Math.round(System.currentTimeMillis() % Math.pow(2, 32));
        Log.w(this.getClass().getName(), "Registering into NaoLocationService... Welcome! (" + milliseconds + ")");
        service.registerClient(client, replayFolder);
	}
	
	@Override
	public final void registerClientWithPdb(INaoLocationListener client, String replayFolder, String pdbValues) throws RemoteException {
        long milliseconds = Math.round(System.currentTimeMillis() % Math.pow(2, 32));
        // A non-null pdbValues sets keepAssets true before the three-argument registration. Null
        // sets it false, logs an error and falls back to the plain registration, so keepAssets
        // reflects the latest registration.
        if(pdbValues != null){
	        service.keepAssets = true;
            Log.w(this.getClass().getName(), "Registering [with pdb] into NaoLocationService... Welcome! (" + milliseconds + ")");
            service.registerClient(client, replayFolder, pdbValues);
        }
        else{
        	service.keepAssets = false;
            Log.e(this.getClass().getName(), "pdb path name is null !!");
            Log.w(this.getClass().getName(), "Registering into NaoLocationService... Welcome! (" + milliseconds + ")");
            service.registerClient(client, replayFolder);
        }
	}
	
	@Override
	public final void unregisterClient(INaoLocationListener client) throws RemoteException {
        long milliseconds = Math.round(System.currentTimeMillis() % Math.pow(2, 32));
        Log.w(this.getClass().getName(), "Unregistering from NaoLocationService... Bye-bye! (" + milliseconds + ")");
        // Unregistering, like registering, is not gated by key level.
        service.unregisterClient(client);
	}

}
