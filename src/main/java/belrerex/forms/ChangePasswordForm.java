package belrerex.forms;

/**
 * The body of a password change request.
 */
public class ChangePasswordForm {

	private String oldPassword;
	private String newPassword;

	public void setOldPassword(String oldPassword) {
		this.oldPassword = oldPassword;
	}

	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}
}
