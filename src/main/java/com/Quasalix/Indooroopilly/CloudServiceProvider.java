/*
 * Holds one shared NaoCloudClient and hands it out as the ConfigAccess that callers use.
 */
package com.Quasalix.Indooroopilly;

public final class CloudServiceProvider {
	
	private final static ConfigAccess service = new NaoCloudClient();
	
	private CloudServiceProvider() {
		
	}
	
	public static final ConfigAccess getService() {
		return service;
	}

}
