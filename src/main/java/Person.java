/**
 * Holds one directory entry's company, division and name, set only in the constructor; Ldap fills
 * division from the department attribute.
 */
public class Person {
    private String company;
    private String division;
    private String name;

    Person(String company, String division, String name) {
        this.company = company;
        this.division = division;
        this.name = name;
    }

    public String getCompany() {
        return company;
    }

    public String getDivision() {
        return division;
    }

    public String getName() {
        return name;
    }
}
