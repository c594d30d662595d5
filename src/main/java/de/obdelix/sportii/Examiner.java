/*
 * Serializable value object holding an examiner's number, short code and name; toString joins them
 * as code, " - ", name.
 */
package de.obdelix.sportii;

import java.io.Serializable;

public class Examiner implements Serializable {

    private static final long serialVersionUID = 2341881824085907132L;
    private String nr;
    private String kuerzel;
    private String name;

    public Examiner(String nr, String kuerzel, String name) {
        this.nr = nr;
        this.kuerzel = kuerzel;
        this.name = name;
    }

    public String getNr() {
        return nr;
    }

    public String getKuerzel() {
        return kuerzel;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return kuerzel + " - " + name;
    }

}
