/*
 * Holds the e-mail, password, device token and device type for a token request; only the e-mail
 * can be read back, the other values are write-only here.
 */
package belrerex.forms;

import belrerex.pojos.enums.DeviceType;

/**
 * The body of a log-in (token) request.
 */
public class CreateTokenForm {

	private String email;
	private String password;
	private String deviceToken;
	private DeviceType deviceType;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * LoginActivity's social sign-in never calls this, so the password stays null there.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
	}

	public void setDeviceType(DeviceType deviceType) {
		this.deviceType = deviceType;
	}
}
