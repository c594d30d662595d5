/*
 * Plain holder: the constructor copies its six arguments into package-visible fields, which
 * same-package code reads directly.
 */
package de.obdelix.sportii;

public class StatusInfo {
  String mPerson;
  String mGruppe;
  String mErgebnis;
  boolean mOk;
  String mDetail;
  int mPunkte;

  public StatusInfo(String person, String gruppe, String ergebnis, boolean ok, int punkte, String
      detail) {
    this.mPerson = person;
    this.mGruppe = gruppe;
    this.mErgebnis = ergebnis;
    this.mOk = ok;
    this.mPunkte = punkte;
    this.mDetail = detail;
  }
  
}
