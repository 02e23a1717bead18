package account;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The signed-in account of each package, kept in memory; a sign-in result is handed in through
 * setAccountInfo.
 */
public class AccountStore {
    private static final AccountStore INSTANCE = new AccountStore();

    private final Map<String, AccountInfo> accounts = new ConcurrentHashMap<>();

    public static AccountStore getInstance() {
        return INSTANCE;
    }

    /**
     * A null package finds nothing rather than reaching the map, which rejects null keys.
     */
    public AccountInfo getAccountInfo(String pkg) {
        return pkg == null ? null : accounts.get(pkg);
    }

    /**
     * A null info signs the package out; pkg itself must not be null.
     */
    public void setAccountInfo(String pkg, AccountInfo info) {
        if (info == null) {
            accounts.remove(pkg);
        } else {
            accounts.put(pkg, info);
        }
    }
}
