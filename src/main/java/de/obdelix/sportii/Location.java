package de.obdelix.sportii;

import java.io.Serializable;

/**
 * An exam location ("Abnahmeort") of the exam file. Has no setters; keep serialVersionUID fixed so
 * that stored instances still deserialize.
 */
public class Location implements Serializable {

    private static final long serialVersionUID = 4310927732158104593L;
    private String nr;
    private String name;

    public Location(String nr, String name) {
        this.nr = nr;
        this.name = name;
    }

    public String getNr() {
        return nr;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return nr + " - " + name;
    }

}
