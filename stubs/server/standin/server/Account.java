/*
 * Stand-in for the app's REST server (test code), not the real server: one user account. Tests
 * change the public fields to set up quota, security and the login refusals of SERVER-API.md §1.4.
 */
package standin.server;

import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Account {
    public final String email;
    public volatile String password;
    public String firstName = "", lastName = "";
    public final int userId;
    /** Id of the root folder. */
    public final int rootId;

    /** Quota in bytes (files, versions and bin together); below 0 = unlimited. */
    public long maxSpace = 10L << 30;
    public long maxFileSize = Integer.MAX_VALUE;
    public boolean useBin = true, binAlreadyUsed, paidAccount, paymentRequired;
    /** AUTO, NONE or MANUAL; with MANUAL and a passphrase, X-Passphrase must match it. */
    public String securityType = "AUTO";
    public String passphrase;

    /** Login refusals: 00204 (401 on every call), 00220, 00236 (with resendPath), 00706 at authentication/validate. */
    public boolean blocked, deviceToValidate, mustValidate, tooManyDevices;
    /** How often the resendPath of 00236 was requested. */
    public int resendCount;

    /** Devices unlinked by PUT /account/device/ban (00217 until they log in again); push ids by device. */
    public final Set<String> bannedDevices = new HashSet<>();
    public final Map<String, String> pushIds = new HashMap<>();
    public final Set<String> usages = new HashSet<>();

    final Map<String, Set<String>> fingerprints = new HashMap<>();
    final List<Map<String, Object>> contacts = new ArrayList<>();
    public final Map<String, JsonObject> notes = new LinkedHashMap<>();
    /** Folders of others linked into this account's root, with the share that gave them. */
    final Map<Integer, Store.Share> linked = new LinkedHashMap<>();
    String castToken;
    int changeId;

    Account(String email, String password, int userId, int rootId) {
        this.email = email;
        this.password = password;
        this.userId = userId;
        this.rootId = rootId;
    }

    String resendPath() {
        return "account/" + userId + "/resend";
    }
}
