import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;

import java.net.InetAddress;

/**
 * Stand-in for the Active Directory server that Ldap binds to: the UnboundID in-memory directory
 * server, holding the entries of stubs/directory.ldif under dc=example,dc=org on localhost:10389.
 */
public class DirectoryStub {
    static final String BASE = "dc=example,dc=org";

    static InMemoryDirectoryServer start() throws LDAPException {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig(
                "ldap", InetAddress.getLoopbackAddress(), 10389, null));
        // No schema, so the Active Directory classes and attributes load as they are.
        config.setSchema(null);
        InMemoryDirectoryServer[] server = new InMemoryDirectoryServer[1];
        // As Active Directory does, a bind name that is a userPrincipalName binds as the entry
        // that holds it, so the password is checked against that entry's userPassword.
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request)
                    throws LDAPException {
                SimpleBindRequest bind = request.getRequest();
                SearchResultEntry entry = server[0].searchForEntry(BASE, SearchScope.SUB,
                        Filter.createEqualityFilter("userPrincipalName", bind.getBindDN()));
                if (entry != null)
                    request.setRequest(new SimpleBindRequest(entry.getDN(), bind.getPassword().getValue()));
            }
        });
        server[0] = new InMemoryDirectoryServer(config);
        server[0].importFromLDIF(true, "stubs/directory.ldif");
        server[0].startListening();
        return server[0];
    }

    public static void main(String[] args) throws LDAPException {
        start();
        System.out.printf("Directory stand-in on ldap://localhost:10389/%s\n", BASE);
    }
}
