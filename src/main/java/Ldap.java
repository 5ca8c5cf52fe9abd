import java.util.ArrayList;
import java.util.Hashtable;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Holds one bound directory connection opened in the constructor; if the bind fails, or the
 * connection is lost, the context is null and search() binds again.
 */
public class Ldap {
    private DirContext dirContext;
    private Hashtable<String, String> environment;
    SearchControls searchControls;

    /**
     * The first bind happens here; credentials are sent with simple authentication over a plain
     * ldap URL.
     */
    Ldap(String user, String password) {
        environment = new Hashtable<String, String>();
        environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        // The system property ldap.url points it at another directory, such as the stand-in in stubs/.
        environment.put(Context.PROVIDER_URL, System.getProperty("ldap.url", "ldap://directory.example:389/dc=example,dc=org"));
        environment.put(Context.SECURITY_AUTHENTICATION, "simple");
        environment.put(Context.SECURITY_PRINCIPAL, user);
        environment.put(Context.SECURITY_CREDENTIALS, password);
        try {
            dirContext = new InitialDirContext(environment);
        } catch (final NamingException exception) {
            System.out.print("*** NamingException\n");
        }
        // A fresh SearchControls starts at one-level scope, so search() switches it to subtree
        // each time.
        searchControls = new SearchControls();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (dirContext != null) {
            try {
                dirContext.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Throws NamingException when the bind or the query fails, so callers can tell a failure from
     * an empty directory.
     */
    public ArrayList<Person> search() throws NamingException {
        ArrayList<Person> personList = new ArrayList<Person>();
        NamingEnumeration<SearchResult> results = null;
        // real user accounts that have all directory fields filled in
        String filter =
                "(&"
                        + "(objectClass=user)" +
                        "(!(objectClass=computer))" +
                        "(company=*)" +
                        "(department=*)" +
                        "(displayName=*)" +
                        "(description=*)" +
                        "(title=*)" +
                        "(telephoneNumber=*)" +
                        ")";
        try {
            if (dirContext == null)
                dirContext = new InitialDirContext(environment);
            searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            // The empty name searches from the base DN given in the provider URL, so the whole
            // tree below it is scanned.
            results = dirContext.search("", filter, searchControls);
            while (results.hasMore()) {
                SearchResult searchResult = results.next();
                Attributes attributes = searchResult.getAttributes();
                // Empty strings rather than null keep Storage's length and equality checks from
                // failing when an attribute is absent.
                String company = "";
                String department = "";
                String displayName = "";
                Attribute attribute = attributes.get("company");
                if (attribute != null)
                    company = (String) attribute.get();

                attribute = attributes.get("department");
                if (attribute != null)
                    department = (String) attribute.get();

                attribute = attributes.get("displayName");
                if (attribute != null)
                    displayName = (String) attribute.get();

                personList.add(new Person(company, department, displayName));
            }
        } catch (PartialResultException | SizeLimitExceededException e) {
            // Referrals that are not followed, as Active Directory gives below its root, and the
            // server's size limit end the results early; the people read so far are kept.
        } catch (CommunicationException e) {
            // JNDI does not reconnect a lost connection, so the next search binds again.
            dirContext = null;
            throw e;
        } finally {
            // The enumeration holds the server-side result set, so it is closed even after an
            // error.
            if (results != null) {
                try {
                    results.close();
                } catch (Exception e) {
                }
            }
        }
        return personList;
    }
}
