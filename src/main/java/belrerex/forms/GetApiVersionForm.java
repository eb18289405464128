/*
 * Mutable holder for a single string value, read and written through one getter and setter.
 */
package belrerex.forms;

public class GetApiVersionForm {

	
	private String compatibleWithAppVersion;

	public String getCompatibleWithAppVersion() {
		return compatibleWithAppVersion;
	}

	public void setCompatibleWithAppVersion(String compatibleWithAppVersion) {
		this.compatibleWithAppVersion = compatibleWithAppVersion;
	}

}
