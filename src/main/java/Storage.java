import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

import javax.naming.NamingException;

/**
 * Keeps an in-memory snapshot of directory people, refreshed from Ldap on a Timer thread, and
 * answers sorted, de-duplicated lists of companies, divisions or names from it. The timer swaps
 * the volatile list reference only after search has built a complete new list, so request threads
 * iterate a finished list. Each list method walks people in directory order, skips blank values
 * and non-matching filters, and stops once its TreeSet holds limit entries.
 */
public class Storage {
    private volatile ArrayList<Person> personList = new ArrayList<Person>();
    /**
     * Created with the Storage, so the first bind happens before the timer starts.
     */
    private Ldap ldap = new Ldap("directory.reader@mail.example", "PASSWORD_PLACEHOLDER");

    Storage() {
        // Delay 0 runs the first update at once on the timer thread; the non-daemon timer keeps
        // the process running.
        Timer timer = new Timer();
        // refresh the directory snapshot every ten minutes
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                update();
            }
        }, 0, 10 * 60 * 1000);
    }

    private void update() {
        System.out.print("Update in progress... ");
        try {
            personList = ldap.search();
            System.out.printf("Complete. Found %s objects.\n",personList.size());
        } catch (NamingException exception) {
            // A failed search keeps the last snapshot.
            System.out.print("*** NamingException\n");
        }
    }

    public Response listCompany(int limit, String search) {
        TreeSet<String> data = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        for (Person person : personList) {
            // Limit counts distinct values in directory order, before sorting. With limit 2 and
            // companies A, a, B, C: a is dropped as equal to A, B fills the set, and C stops the
            // loop, giving [A, B].
            if ((limit != 0) && (data.size() >= limit))
                break;
            if (person.getCompany().replaceAll("\\s+", "").length() == 0)
                continue;
            // search must be non-null; an empty one matches all, otherwise it is a
            // case-insensitive substring test.
            if ((search.length() != 0) && (!person.getCompany().toLowerCase().contains(search.toLowerCase())))
                continue;
            data.add(person.getCompany());
        }
        return new Response(data.toArray(new String[data.size()]));
    }

    public Response listDivision(int limit, String search, String company) {
        TreeSet<String> data = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        for (Person person : personList) {
            if ((limit != 0) && (data.size() >= limit))
                break;
            if (person.getDivision().replaceAll("\\s+", "").length() == 0)
                continue;
            // The company filter is an exact match ignoring case, unlike the substring search.
            if ((company.length() > 0) && (!person.getCompany().equalsIgnoreCase(company)))
                continue;
            if ((search.length() != 0) && (!person.getDivision().toLowerCase().contains(search.toLowerCase())))
                continue;
            data.add(person.getDivision());
        }
        return new Response(data.toArray(new String[data.size()]));
    }

    public Response listPerson(int limit, String search, String company, String division) {
        TreeSet<String> data = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        for (Person person : personList) {
            if ((limit != 0) && (data.size() >= limit))
                break;
            if (person.getName().replaceAll("\\s+", "").length() == 0)
                continue;
            if ((company.length() > 0) && (!person.getCompany().equalsIgnoreCase(company)))
                continue;
            if ((division.length() > 0) && (!person.getDivision().equalsIgnoreCase(division)))
                continue;
            if ((search.length() != 0) && (!person.getName().toLowerCase().contains(search.toLowerCase())))
                continue;
            data.add(person.getName());
        }
        return new Response(data.toArray(new String[data.size()]));
    }
}
