/*
 * Orders History entries by a number parsed from their result text: targetType 0 sorts ascending
 * and 1 sorts descending. calculateValue cuts the text at "[" and then at the first space, and
 * reads the digits from right to left. Each digit weighs ten times the previous one, and each ':'
 * scales the weight by 0.6, so times in minutes:seconds become seconds.
 */
package de.obdelix.sportii;

import java.util.Comparator;

/**
  Hilfsklasse für Vergleich von Historieneintraegen (nach Ergebniswert).
 */
public class HistoryComparatorValue implements Comparator<History> {

  int targetType;

  //-------------------------------------------------------------------------------------
  public HistoryComparatorValue(int targetType)
  {
    this.targetType=targetType;
  }

  //-------------------------------------------------------------------------------------
	@Override
  public int compare(History a, History b)
  {
    
    Long result1=calculateValue(a.getResult());
    Long result2=calculateValue(b.getResult());
    
    if (targetType==0)
    {
      return (result1.compareTo(result2));
    }
    else if (targetType==1)
    {
      return (result2.compareTo(result1));
    }
    
    // Any targetType other than 0 or 1 yields -1 for every pair.
    return -1;
  }

  //-------------------------------------------------------------------------------------
  public long calculateValue(String result)
  {
    result=result.trim();

    // alles ab [ ignorieren
    if (result.contains("[")) result=result.substring(0,result.indexOf("["));
    // Text vor dem Abschneiden am Leerzeichen merken
    String fullText=result.trim();
    // jetzt wieder ggf. alles nach Leerzeichen ignorieren
    if (result.contains(" ")) result=result.substring(0,result.indexOf(" "));
    
    
    // und jetzt Zahlen aufdroeseln
    double wert=0.1;
    boolean zahlenWert=false;
    double result2=0;
    // Example: "1:30" gives 0×1 + 3×10, then ':' turns the weight 10 into 6, then 1×60, for 90 in
    // total. "12.5" gives 125, because the '.' leaves the weight unchanged.
    for (int i=result.length()-1;i>=0;i--)
    {
      char next=result.charAt(i);
      if (Character.isDigit(next))
      {
        wert*=10;
        zahlenWert=true;
      }
      else if (next==':')
      {
        wert*=0.60;
      }
      else
      {
        // irgend etwas anderes -> einfach weiter
        wert*=1.0;
      }
      if (Character.isDigit(next))
      {
        result2=result2+(result.charAt(i)-48)*wert;
      }
    }
    // Text with no digits scores 100 for "ok" and for anything unknown; "nicht ok" is checked
    // against the text before the cut at the space, and scores 5.
    if (!zahlenWert)
    {
      if ("ok".equals(result))
      {
        return 100;
      }
      else if ("nicht ok".equals(fullText))
      {
        return 5;
      }
      else
      {
        return 100;
      }
    }

    // The fractional part is truncated.
    return (long)result2;
  }
}
