package belrerex.forms;

/**
 * The answer to a log-in (token) request.
 */
public class CreateTokenResponse {

	private String token;
	private Long accountId;
	private String xmppPassword;

	public String getToken() {
		return token;
	}

	public Long getAccountId() {
		return accountId;
	}

	public String getXmppPassword() {
		return xmppPassword;
	}
}
