/*
 * Ties each license state to a fixed requirements resolution: free, full and trial all resolve to
 * running, while an expired trial resolves to license-unsatisfied.
 */
package com.valdador.plugin.framework.license;

import com.valdador.plugin.framework.requirements.Resolution;

public enum LicenseState {
	
	FREE(Resolution.Running.running()), 
	FULL(Resolution.Running.running()), 
	TRIAL(Resolution.Running.running()), 
	TRIAL_EXPIRED(Resolution.LicenseUnsatisfied.licenseUnsatisfied());
	
	private Resolution resolution;
	
	private LicenseState(Resolution resolution) {
		this.resolution = resolution;
	}
	
	public Resolution resolution() {
		return resolution;
	}
}
