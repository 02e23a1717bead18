package account;

/**
 * A signed-in account: its open id and token.
 */
public class AccountInfo {
    /**
     * Either field may be null; nothing here checks them.
     */
    private final String openId;
    private final String token;

    public AccountInfo(String openId, String token) {
        this.openId = openId;
        this.token = token;
    }

    public String getOpenId() {
        return openId;
    }

    public String getToken() {
        return token;
    }
}
