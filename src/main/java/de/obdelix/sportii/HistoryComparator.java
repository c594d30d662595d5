package de.obdelix.sportii;

import java.util.Comparator;

/**
   Hilfsklasse für Vergleich von Historieneintraegen (nach Datum absteigend)
 */
public class HistoryComparator implements Comparator<History> {

  //-------------------------------------------------------------------------------------

	@Override
  public int compare(History a, History b) {
    // Negating reverses the order, giving newest first. Date.compareTo returns only -1, 0 or 1, so
    // negation cannot overflow.
    return ((a.getDate().compareTo(b.getDate()))*(-1));
  }
	
}
