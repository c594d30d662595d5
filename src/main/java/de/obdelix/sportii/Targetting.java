/*
 * Turns a target specification into a list of targets, each with its own scoring rule, and scores
 * measured results against them. The constructor splits the spec on '@', pads the targets and
 * builds one Pointer per target from "<key>.T" properties: fixed points, a polynomial, a power
 * formula or a spreadsheet table. getPoints walks the targets in order and targetType decides
 * which one scores: for 1 the last target reached, for 0 the last one not exceeded, for 2 an exact
 * key match, for 3 the first target, and for -4 the first that yields 1. The key of the scoring
 * target is kept in lastKey. The text helpers step through target names to build pass/fail labels,
 * and calculateValue and formatValue convert between display text and numbers.
 */
package de.obdelix.sportii;

import android.app.Activity;
import android.util.Log;

import de.obdelix.sportii.lite.R;
import de.obdelix.tabcalc.Formula;
import de.obdelix.tabcalc.Table;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class Targetting {
	/**
	 * Display strings of the targets, one per '@' part; index i lines up with points, names and
	 * keys.
	 */
	private ArrayList<String> targets = null;
	/**
	 * Chooses the comparison in getPoints and the placeholder digits in makeValue; types 0 and 1
	 * also right-align the targets.
	 */
	private int targetType;
	public int getTargetType() {
		return targetType;
	}

	private ArrayList<Pointer> points = null;
	/**
	 * Translated target names, compared by the pass/fail label helpers.
	 */
	private ArrayList<String> names = null;
	/**
	 * Bracket keys; empty for a target written without brackets.
	 */
	private ArrayList<String> keys = null;
	private Property property = null;
	/**
	 * When set, even a single target is shown with its key and named label instead of plain
	 * passed/failed.
	 */
	private boolean usePoints;
	private String targetValueOrig = null;
	public ArrayList<String> getTargets() {
		return targets;
	}

	/**
	 * targetType is set before buildObject, which needs it for makeValue and padding.
	 */
	public Targetting(String targetValue, Property property, int targetType,Property nlsProperty,Program prg) {
		this.targetValueOrig = targetValue;
		this.targetType = targetType;
		buildObject(targetValue, property,nlsProperty,prg);
	}

	public String getTargetValueOrig() {
		return targetValueOrig;
	}
	
	private void buildObject(String targetValue, Property property,Property nlsProperty,Program prg) {
		ArrayList<String> targetsOrig = new ArrayList<String>();
		points = new ArrayList<Targetting.Pointer>();
		names = new ArrayList<String>();
		keys = new ArrayList<String>();
		this.property = property;
		if (property != null) {
			if (1 == property.getIntProperty("usePoints", 0)) {
				usePoints = true;
			} else {
				usePoints = false;
			}		
		}
		// Each part is trimmed, so "10 [A] @ 20 [B]" gives the parts "10 [A]" and "20 [B]".
		String targetValues[] = targetValue.split("@");
		for (int i = 0; i < targetValues.length; i++) {
			String tv = targetValues[i].trim();
			int ridx = tv.indexOf("[");
			if (ridx<0) {//Kein unterschiedliche Ziele
				targetsOrig.add(makeValue(tv, targetType).trim());
				// Without brackets the pointer properties are looked up under the part's index
				// ("0.T", "0.P"), while the stored key stays empty.
				points.add(create(""+i, property,nlsProperty,prg));
				String name = property.getStringProperty((i)+".N", null);
				if(name == null) {
					// The last-resort name is built from the index, e.g. "Ziel 01" for i = 0.
					name = nlsProperty.getStringProperty((i)+".N", "Ziel "+i+"1");
				}			
				names.add(prg.getTranslation(name));
				keys.add("");
			} else { //unterschiedliche Ziele
				int ridx2 = tv.indexOf("]");
				// The key is the text between the first '[' and the first ']' and the value is
				// everything before '[', so "12:00 [Gold]" gives value "12:00" and key "Gold".
				String key = tv.substring(ridx+1, ridx2).trim();
								
				targetsOrig.add(makeValue(tv.substring(0,ridx).trim(), targetType));
				// This target's properties are looked up under its key, e.g. "Gold.T" and
				// "Gold.N".
				points.add(create(key, property,nlsProperty,prg));
				
				String name = property.getStringProperty(key+".N", null);
				if(name == null) {
					name = nlsProperty.getStringProperty(key+".N",key);
				}
				names.add(prg.getTranslation(name));
				keys.add(key);
			}
		}
		// maxLen is the longest target plus one, so types 0 and 1 right-align all targets to one
		// width; e.g. "1:30" and "12:00" become "  1:30" and " 12:00". The pad string has 21
		// spaces, so a target may be at most 20 characters long.
		int maxLen = 0;
		for (int i = 0; i < targetsOrig.size(); i++) {
			maxLen = Math.max(maxLen,targetsOrig.get(i).length());
		}
		maxLen++;
		targets = new ArrayList<String>();
		for (int i = 0; i < targetsOrig.size(); i++) {
			String tv = targetsOrig.get(i);
			if (targetType <= 1) {
				tv = "                     ".substring(0,maxLen - tv.length()) + tv;
			} else {
				// Other types compare keys or use pointers directly, so their targets stay
				// unpadded.
				tv = tv.trim();
			}
			targets.add(tv);
		}
	}

	/**
	 * Sets every target to the same value, keeping the width of the first target unless tv is
	 * longer; with width 6, "1:45" becomes "  1:45" (the last 6 characters of 21 spaces plus tv).
	 */
	public void updateTargets(String tv) {
		int maxLen = targets.get(0).length();
		tv = tv.trim();
		for (int i = 0; i < targets.size(); i++) {
			if (targetType <= 1) {
				String astr = "                     "+tv;
				targets.set(i,astr.substring(astr.length() - Math.max(maxLen, tv.length())));
			} else {
				targets.set(i,tv);
			}
		}
	}

	/**
	 * A value starting with '!' is a mask: the '!' is removed and, for type 0, d, h, m, s, S and
	 * '#' become the largest digits, for type 1 zeros, so "!mm:ss" becomes "59:59" or "00:00".
	 * Other values, null and empty included, return unchanged.
	 */
	public static String makeValue(String v,int type) {
		if (v == null) {
			return v;
		}
		if (v.length() == 0) {
			return v;
		}
		if (v.charAt(0) != '!') {
			return v;
		} 
		v = v.substring(1,v.length());
		if (type==0) {
			// Double letters go first so "mm" becomes "59" rather than "99" through the
			// single-letter rule.
			v = v.replace("dd", "99");
			v = v.replace("hh", "59");
			v = v.replace("mm", "59");
			v = v.replace("ss", "59");
			v = v.replace("d", "9");
			v = v.replace("h", "9");
			v = v.replace("m", "9");
			v = v.replace("s", "9");
			v = v.replace("S", "9");
			v = v.replace("#", "9");
		}
		if (type==1) {
			v = v.replace("dd", "00");
			v = v.replace("hh", "00");
			v = v.replace("mm", "00");
			v = v.replace("ss", "00");
			v = v.replace("d", "0");
			v = v.replace("h", "0");
			v = v.replace("m", "0");
			v = v.replace("s", "0");
			v = v.replace("S", "0");
			v = v.replace("#", "0");
		}
		// For types other than 0 and 1 only the leading '!' is dropped.
		return v;
	}

	
	
	public Property getProperties() {
		return property;
	}
	
	public String toString() {
		// A single target is shown bare unless usePoints is set; otherwise each target carries its
		// key, e.g. "10 [A]; 20 [B]".
		if (targets.size() == 1 && !usePoints) {
			return targets.get(0).trim();
		} else {
			String ret = "";
			int i;
			for (i = 0; i < targets.size(); i++) {
				ret += targets.get(i).trim()+" ["+keys.get(i)+"]";
				if (i + 1 < targets.size()) {
					ret+="; ";
				}
			}
			return ret; 
		}
	}	
	
	public String toHtmlString() {
		if (targets.size() == 1 && !usePoints) {
			// The single target keeps its padding here, unlike toString.
			return targets.get(0);
		} else {
			String ret = "";
			int i;
			for (i = 0; i < targets.size(); i++) {
				// Keys come first in the HTML form, e.g. "[A] 10;<br> [B] 20".
				ret += "["+keys.get(i)+"] "+targets.get(i).trim();
				if (i + 1 < targets.size()) {
					ret+=";<br> ";
				}
			}
			return ret; 
		}
	}	

	/**
	 * Scores with the first target's pointer alone, without comparing against any target.
	 */
	public int getSpecialPoints(String sdat,Person p, Date d, boolean ft) {		
		String pval = "";
		// Text after the first '|' is a property spec handed to the pointers, so "12:00|x" scores
		// "12:00" with spec "x".
		int ridx = sdat.indexOf("|");
		if (ridx >= 0) {
			pval = sdat.substring(ridx + 1, sdat.length());
			sdat = sdat.substring(0,ridx);
		}
		return points.get(0).getPoints(sdat,pval,p,d, ft);	

	}

	public int getPoints(String sdat,Person p, Date d, boolean ft) {
		String pval = "";
		int ridx = sdat.indexOf("|");
		if (ridx >= 0) {
			pval = sdat.substring(ridx + 1, sdat.length());
			sdat = sdat.substring(0,ridx);
		}
		// Cleared so that a call where no target scores keeps no key from an earlier call.
		lastKey = "";
		if (targetType <= 1)  {
			int maxLen = targets.get(0).length();
			// Left-pads the result to at least the target width; this width may be at most 21.
			sdat = "                     ".substring(0,Math.max(maxLen,sdat.length()) - sdat.length()) + sdat;			
		} else {
			// Other types need a bracketed key such as "x [Gold]"; only the text inside the first
			// brackets is kept, and a result without '[' scores 0.
			if (!sdat.contains("[")) {
				return 0;
			}
			int ridx1 = sdat.indexOf("[");
			int ridx2 = sdat.indexOf("]");
			sdat = sdat.substring(ridx1 + 1, ridx2);
		}

		// Leading spaces and zeros are stripped, one "0" is put back before a separator, and the
		// text is re-padded to its old length: "  007" becomes "    7", "00:45" becomes " 0:45"
		// and "000" becomes "  0". Type 2 compares this padded form with the keys.
		int oldl = sdat.length();
		while (sdat.length() > 0 && (sdat.charAt(0) == ' ' || sdat.charAt(0) == '0')) {
			sdat = sdat.substring(1);
		}
		if (sdat.length() > 0) {
			if (!Character.isLetterOrDigit(sdat.charAt(0))) {
				sdat = "0" + sdat;
			}
		} else {
			sdat = "0";
		}
		sdat = "                           ".substring(0,oldl - sdat.length()) + sdat;		
		int pts = 0;
		for (int i = 0; i < targets.size(); i++) {
			String t = targets.get(i);
			// v1 is the result in comparable units (e.g. "1:30" gives 90) and v2 the target's; cc
			// below 0 means the result is under the target.
			double v1 = calculateValue(sdat.trim());
			double v2 = calculateValue(t.trim());
			int cc = ((Double)v1).compareTo((Double)v2);
			switch (targetType) {
			// The first target whose pointer gives exactly 1 wins and ends the search; if none
			// does, pts keeps the last pointer's value.
			case -4:
				pts = points.get(i).getPoints(sdat,pval,p,d, ft);
				if (pts == 1) {
					lastKey = keys.get(i);
					return pts;
				}
				break;
			// Higher is better: every target reached overwrites pts, so with targets 10, 20, 30 a
			// result of 25 gets target 20's points.
			case 1:
				if (cc >= 0) {
					pts = points.get(i).getPoints(sdat,pval,p,d, ft);
					lastKey = keys.get(i);
				}
				break;
			// Lower is better: every target not exceeded overwrites pts, so with targets 5:00,
			// 4:00, 3:00 a result of 3:30 gets the 4:00 target's points.
			case 0:
				if (cc <= 0) {
					pts = points.get(i).getPoints(sdat,pval,p,d, ft);
					lastKey = keys.get(i);
				}
				break;
			case 2:
				if (keys.get(i).equals(sdat)) {
					pts = points.get(i).getPoints(sdat,pval,p,d, ft);
					lastKey = keys.get(i);
				}
				break;
			// Returns at the first target, so only its pointer is ever used.
			case 3:
				return points.get(i).getPoints(sdat,pval,p,d, ft);
			}
		}
		// Types without a case here score 0.
		return pts;
	}	
	/**
	 * Key of the target that last scored; the double overload does not clear it first.
	 */
	protected String lastKey;

	/**
	 * Same selection for a numeric result: each pointer first maps the raw number back to target
	 * units (table pointers divide by 10^r), and no spec text is passed.
	 */
	public int getPoints(double dat,Person person,Date date, boolean ft) {
		int pts = 0;
		for (int i = 0; i < targets.size(); i++) {
			String t = targets.get(i);

			double v1 = points.get(i).invertResultValue(dat);
			double v2 = calculateValue(t.trim());
			int cc = ((Double)v1).compareTo((Double)v2);	
			switch (targetType) {
			case -4:
				pts = points.get(i).getPoints(dat,"",person,date,ft);
				if (pts == 1) {
					lastKey = keys.get(i);
					return pts;
				}
				break;
			case 1:
				if (cc >= 0) {
					pts = points.get(i).getPoints(dat,"",person,date,ft);
					lastKey = keys.get(i);
				}
				break;
			case 0:
				if (cc <= 0) {
					pts = points.get(i).getPoints(dat,"",person,date,ft);
					lastKey = keys.get(i);
				}
				break;
			case 2:
				// A key counts by its numeric value, so key "12" matches 12.0.
				if (calculateValue(keys.get(i)) == v1) {
					pts = points.get(i).getPoints(dat,"",person,date,ft);
					lastKey = keys.get(i);
				}				
				break;
			case 3:
				return points.get(i).getPoints(dat,"",person,date,ft);
			}
		}
		return pts;
	}	
	
	/**
	 * Candidate values come from the first target's pointer; only the table pointer returns a
	 * non-empty list.
	 */
	public ArrayList<BigDecimal> getListValues() {
		return points.get(0).getListValues(targetType);
	}	
	
	
	
	/**
	 * Starting label of the pass/fail cycle: plain passed for one target, else the first target's
	 * name, key and met-passed text.
	 */
	public String getFirstText() {
		if (names.size() == 1 && !usePoints) {										
			return SportyApplication.nlsSupport.getString(R.string.dol_lesson_passed);			
		} else {
			return names.get(0)+
			" ["+keys.get(0)+"]"+
			SportyApplication.nlsSupport.getString(R.string.dol_lesson_met_passed);
		}
	}
	
	/**
	 * Steps forward: one target toggles passed/failed; otherwise failed moves to the first target,
	 * each target's label to the next, and the last target's label to failed.
	 */
	public String incText(String t) {
		if (names.size() == 1 && !usePoints) {																	
			if (SportyApplication.nlsSupport.getString(R.string.dol_lesson_passed).equals(t)) {
				return SportyApplication.nlsSupport.getString(R.string.dol_lesson_failed);
			} else {
				return SportyApplication.nlsSupport.getString(R.string.dol_lesson_passed);
			}
		} else {
			if (SportyApplication.nlsSupport.getString(R.string.dol_lesson_failed).equals(t)) {
				return names.get(0)+
				" ["+keys.get(0)+"]"+
				SportyApplication.nlsSupport.getString(R.string.dol_lesson_met_passed);
			}
			// Labels built here always have a space before "[", and only the text before the first
			// space is compared with names.
			t = t.substring(0, t.indexOf(" "));
			for (int i=0;i<names.size();i++) {
				if (names.get(i).equals(t)) {
					if(i<names.size()-1) {
						return names.get(i+1)+
						" ["+keys.get(i+1)+"]"+
						SportyApplication.nlsSupport.getString(R.string.dol_lesson_met_passed);
					}
				}
			}
			return SportyApplication.nlsSupport.getString(R.string.dol_lesson_failed);
			
		}
	}

	/**
	 * Steps backward: failed moves to the last target and each target's label to the previous one.
	 */
	public String decText(String t) {
		if (names.size() == 1 && !usePoints) {																			
			if (SportyApplication.nlsSupport.getString(R.string.dol_lesson_passed).equals(t)) {
				return SportyApplication.nlsSupport.getString(R.string.dol_lesson_failed);
			} else {
				return SportyApplication.nlsSupport.getString(R.string.dol_lesson_passed);
			}
		} else {
			if (SportyApplication.nlsSupport.getString(R.string.dol_lesson_failed).equals(t)) {
				return names.get(keys.size()-1)+
				" ["+keys.get(keys.size()-1)+"]"+
				SportyApplication.nlsSupport.getString(R.string.dol_lesson_met_passed);
			}
			t = t.substring(0, t.indexOf(" "));
			// The loop stops before index 0, so the first target's label, like an unknown one,
			// falls through to failed.
			for (int i=names.size()-1;i>0;i--) {
				if (names.get(i).equals(t)) {
					if(i>0) {
						return names.get(i-1)+
						" ["+keys.get(i-1)+"]"+
						SportyApplication.nlsSupport.getString(R.string.dol_lesson_met_passed);
					}
				}
			}
			return SportyApplication.nlsSupport.getString(R.string.dol_lesson_failed);
			
		}
	}

	
	
	
	
	
	/**
	 * Rebuilds the full label for the name at the start of dat, searching from the end so a
	 * repeated name resolves to the later target; no match gives "".
	 */
	public String getText(String dat) {
		dat = dat.substring(0, dat.indexOf(" "));
		for (int i = names.size()-1; i >= 0; i--) {
			if (names.get(i).equals(dat)) {
				return names.get(i)+
				" ["+keys.get(i)+"]"+
				SportyApplication.nlsSupport.getString(R.string.dol_lesson_met_passed);
			}
		}
		return "";
	}	
	
	/**
	 * Reads digits right to left with a place value po that grows tenfold per digit, so "1:30"
	 * gives 0 + 30 + 60 = 90 and "1:02:03" gives 3723. Other characters are skipped, so "12,5"
	 * gives 125.
	 */
	public static double calculateValue(String v) {
		double po = 0.1;
		boolean tev = false;
		double calculatedValue = 0;
		for (int i = v.length() - 1; i >= 0; i--) {
			char or = v.charAt(i);
			if (Character.isDigit(or)) {
				po = po * 10;
				tev=true;
			} else {
				// a ':' separates sexagesimal places (e.g. minutes:seconds)
				po = po * (or==':' ? 0.6 : 1.0);
			}
			if (Character.isDigit(or)) {
				calculatedValue += (v.charAt(i)-48) * po;  
			}
		}
		// Text without any digit gives 100, except "nicht ok" which gives 5; an empty string also
		// gives 100.
		if (!tev) {
			if ("ok".equals(v)) {
				return 100;
			} else {
				if ("nicht ok".equals(v)) {
					return 5;
				} else {
					return 100;
				}
			}
		}
		// The sum is truncated to a whole number.
		return (long)calculatedValue;
	}

	/**
	 * The rule comes from "<t>.T", case-insensitive, default "N"; an unknown type gets the base
	 * Pointer, which scores 0.
	 */
	public Targetting.Pointer create(String t, Property property,Property nlsProperty, Program prg) {
		String type = property.getStringProperty(t+".T", "N");
		if ("N".equalsIgnoreCase(type)) {
			return new Targetting.PointerN(t, property,nlsProperty);
		}
		if ("L".equalsIgnoreCase(type)) {
			return new Targetting.PointerL(t, property,nlsProperty);
		}
		if ("ED".equalsIgnoreCase(type)) {
			return new Targetting.PointerEDiff(t, property,nlsProperty);
		}
		if ("GEN".equalsIgnoreCase(type)) {
			return new Targetting.PointerGeneric (t, property,nlsProperty,prg);
		}		
		return new Targetting.Pointer();
	}

	/**
	 * Base rule: 0 points, identity mapping, no description and an empty list; subclasses override
	 * what they need.
	 */
	private class Pointer {
		/**
		 * Optional sample result shown with its computed points in descriptions.
		 */
		protected String exampleValue = null;
		
		public int getPoints(String dat,String spec, Person person, Date date, boolean ft) {	
			return 0;
		}
		
		public double invertResultValue(double d) {
			return d;
		}

		public int getPoints(double dat, String spec, Person person,
				Date date, boolean ft) {			
			return 0;
		}

		public String getDescription(Person p, Date d, boolean ft) {
			return null;
		}

		public ArrayList<BigDecimal> getListValues(int targetType) {
			return new ArrayList<BigDecimal>();
		}	
	}

	private class PointerN extends Pointer {
		public int points = 0;
		public PointerN(String t, Property property,Property nlsProperty) {
			// Fixed points regardless of the result, falling back to the language properties and
			// then 0; a non-integer value makes parseInt throw.
			String pvs = property.getStringProperty(t+".P", null);
			if (pvs == null) {
				pvs = nlsProperty.getStringProperty(t+".P", "0");
			}
			this.points = Integer.parseInt(pvs);
		}

		public int getPoints(String dat, String spec, Person person,
				Date date, boolean ft) {	
			return points;
		}
	}

	/**
	 * Polynomial m3*v^3 + m2*v^2 + m1*v + b on the result scaled by 10^r; with the defaults the
	 * points equal the result value.
	 */
	private class PointerL extends Pointer {
		public double m3 = 0;
		public double m2 = 0;
		public double m1 = 0;
		public double b = 0;
		public int r = 1;

		public PointerL(String t, Property property,Property nlsProperty) {			
			m3 = Double.parseDouble(property.getStringProperty(t+".M3", "0.0"));
			m2 = Double.parseDouble(property.getStringProperty(t+".M2", "0.0"));
			m1 = Double.parseDouble(property.getStringProperty(t+".M1", "1.0"));
			b = Double.parseDouble(property.getStringProperty(t+".B", "0"));
			// r defaults to 0 here, overriding the field's initial 1.
			r = Integer.parseInt(property.getStringProperty(t+".R", "0"));
		}

		public int getPoints(String dat, String spec, Person person,
				Date date, boolean ft) {			
			double v1 = Targetting.calculateValue(dat);
			
			// With r = 1 and m1 = 0.5, "12" gives v = 120, 60 scaled to 600, rounded and divided
			// back to 60.
			int v = (int)(v1 * Math.pow(10, r));
			return (int) (Math.round((m3 * Math.pow(v, 3) + 
					m2 * Math.pow(v, 2) + 
					m1 * v + b) * Math.pow(10, r)) / Math.pow(10, r));			
		}
	}

	/**
	 * Power rule floor(a * d^c), with d = x - b when M is "1", else b - x, and x the result scaled
	 * by 10^r; with the defaults a result of 7 gives 3 points.
	 */
	private class PointerEDiff extends Pointer {
		public double a = 0;
		public double b = 0;
		public double c = 0;
		public boolean m = true;
		public int r = 1;

		public PointerEDiff(String t, Property property,Property nlsProperty) {						
			a = Double.parseDouble(property.getStringProperty(t+".A", "1.0"));
			b = Double.parseDouble(property.getStringProperty(t+".B", "10.0"));
			c = Double.parseDouble(property.getStringProperty(t+".C", "1.0"));
			m = "1".equals(property.getStringProperty(t+".M", "0"));
			r = Integer.parseInt(property.getStringProperty(t+".R", "0"));
			exampleValue = property.getStringProperty(t+".EXAMPLE", null);
		}
		

		public int getPoints(String dat, String spec, Person person,
				Date date, boolean ft) {			
			
			double x = Targetting.calculateValue(dat);
			x = x * Math.pow((double)10, (double)r);			
			if (m) {
				x = x - b;
			} else {
				x = b - x;
			}
			// A negative difference with fractional c gives NaN, which floor and the int cast turn
			// into 0.
			double res = a * Math.pow(x, c);
			return (int) Math.floor(res);
		}


		@Override
		public String getDescription(Person p, Date d,boolean ft) {			
			String descr = "";
			if (m) {
				descr = "P="+a+"*"+"(x-"+b+")^"+c;
			} else {
				descr = "P="+a+"*"+"("+b+"-x)^"+c;
			}
			if (exampleValue != null) {
				return descr += " ["+exampleValue + ":P="+getPoints(exampleValue,"", p, d, ft)+ "]";
			}

			return descr;
		}
	}

	
	
	/**
	 * Scores by filling a spreadsheet table with the result, age, ft flag, spec values and the
	 * person's properties, then reading one cell. Program properties place two input lists:
	 * "prop<n>" cells filled from the spec and "uprop<n>" cells filled from the person, each from
	 * a start line and column stepping by a delta per entry.
	 */
	private class PointerGeneric extends Pointer {
		public int ageMode;
		/**
		 * The prop cells start at line prl, column prc and move by prld lines and prcd columns per
		 * entry; the uprop fields below work the same way.
		 */
		int propCnt = 0;
		int prl = 1;
		int prc = 0;		
		int prld = 0;
		int prcd = 1;
		String propT = "";

		int upropCnt = 0;
		int uprl = 5;
		int uprc = 0;		
		int uprld = 0;
		int uprcd = 1;
		String upropT = "";
		/**
		 * Person property names of the user entries; at most 20 fit.
		 */
		String upropN[] = new String[20];
		
		/**
		 * Built on first use and then reused by every later call.
		 */
		Table table;
		String tableName = null;
		String tableCode = null;
		boolean autocalc = false;
		public int r = 1;
		
		public PointerGeneric(String t, Property property,Property nlsProperty,Program prg) {
			this.ageMode = prg.getAgeMode();

			propCnt = 0;			
			// Counts prop0.t, prop1.t and so on until one is missing, so a gap ends the list.
			String propn = prg.getProperty().getStringProperty("prop"+(propCnt)+".t", null);
			while(propn != null) {
				propT += propn;
				propCnt++;
				propn = prg.getProperty().getStringProperty("prop"+(propCnt)+".t", null);
			}
			prl = prg.getProperty().getIntProperty("prop.l",prl);
			prc = prg.getProperty().getIntProperty("prop.c",prc);		
			prld = prg.getProperty().getIntProperty("prop.dl",prld);
			prcd = prg.getProperty().getIntProperty("prop.dc",prcd);					
			
			upropCnt = 0;			
			propn = prg.getProperty().getStringProperty("uprop"+(upropCnt)+".t", null);
			while(propn != null) {
				upropT += propn;
				upropN[upropCnt] = prg.getProperty().getStringProperty("uprop"+(upropCnt)+".n", "xxx");
				upropCnt++;
				propn = prg.getProperty().getStringProperty("uprop"+(upropCnt)+".t", null);
			}
			uprl = prg.getProperty().getIntProperty("uprop.l",uprl);
			uprc = prg.getProperty().getIntProperty("uprop.c",uprc);		
			uprld = prg.getProperty().getIntProperty("uprop.dl",uprld);
			uprcd = prg.getProperty().getIntProperty("uprop.dc",uprcd);		
			
			tableName = property.getStringProperty(t+".TABLE", null);
			// Table source: the program's info text for the table name, then "$" and this target's
			// "<t>.VAL".
			tableCode = prg.getInfo(tableName);
			tableCode += "$"+property.getStringProperty(t+".VAL", "");		
			exampleValue = property.getStringProperty(t+".EXAMPLE", exampleValue);
			
			// The default r of 1 scales results by 10 before scoring, so 12.5 becomes 125.
			r = Integer.parseInt(property.getStringProperty(t+".R", ""+r));

			// The target's "autocalc" wins over the program's; any nonzero value turns it on and
			// skips the explicit recalculate.
			this.autocalc = property.getIntProperty("autocalc", prg.getProperty().getIntProperty("autocalc", 0)) == 0 ? false : true;			
		}		
				
		public int getPoints(String dat, String spec, Person person, Date date, boolean ft) {	
			double v1 = Targetting.calculateValue(dat);	
			v1 = v1 * Math.pow((double)10, (double)r);						
			return getPoints(v1,spec,person,date,ft);			
		}		
		
		public int getPoints(double v1, String spec, Person person, Date date, boolean ft) {			
			if (table == null) {			
				table = Table.fromData(tableName, tableCode, autocalc);
			}
			// Publishes this table as the one in use before any cell is written.
			Table.LAST_USED_TABLE = table;
			Property sp = new Property(spec);
			BigDecimal bigDecimal;
			bigDecimal = BigDecimal.valueOf(v1);			
			// Fixed inputs in row 0: the scaled result, the person's age for the program's age
			// mode at date, and ft as 1 or 0.
			table.add(0,0, bigDecimal);
			
			bigDecimal = BigDecimal.valueOf(person.getAge(ageMode,date));			
			table.add(0,1, bigDecimal);
			
			bigDecimal = ft?Formula.BD_ONE:Formula.BD_ZERO;
			table.add(0,2, bigDecimal);
			
			int prrp = prl;
			int prrk = prc;
			BigDecimal zbd = Formula.BD_ZERO;
			// The table is reused, so every prop cell is zeroed first and no value from an earlier
			// spec stays behind.
			for (int i=0;i<propCnt;i++) {
				table.add(prrp,prrk,zbd);				
				prrp += prld;
				prrk += prcd;
			}
			
			
			prrp = prl;
			prrk = prc;			
			for (int i=0;i<propCnt;i++) {
				String sprop = sp.getStringProperty("prop"+i+".v", null);				
				if (sprop != null) {
					try {
						// "T" and "F" become 1 and 0, other text is parsed as a number ("3" gives
						// 3.0), and text that fails to parse writes 0.
						if ("T".equals(sprop)) {
							table.add(prrp,prrk, Formula.BD_ONE);
						} else {
							if ("F".equals(sprop)) {
								table.add(prrp,prrk, Formula.BD_ZERO);
							} else {
								if (sprop.indexOf(".") > 0) {
									bigDecimal = new BigDecimal(Double.parseDouble(sprop));
									table.add(prrp,prrk, bigDecimal);
								} else {
									bigDecimal = new BigDecimal(Double.parseDouble(sprop+".0"));
									table.add(prrp,prrk, bigDecimal);
								}
							}
						}
					} catch (Throwable tt) {
						table.add(prrp,prrk, Formula.BD_ZERO);
					}			
				}
				prrp += prld;
				prrk += prcd;
			}
			
			prrp = uprl;
			prrk = uprc;			
			zbd = Formula.BD_ZERO;
			for (int i=0;i<upropCnt;i++) {				
				// The i-th character of upropT types the i-th user entry, which lines up when each
				// uprop<n>.t is one character: T text, N number, B boolean, reset to "" or 0.
				switch(upropT.charAt(i)) {
				case 'T':
					table.add(prrp,prrk,"");
					break;
				case 'N':
					table.add(prrp,prrk,zbd);
					break;
				case 'B':
					table.add(prrp,prrk,zbd);
					break;
				}				
				prrp += uprld;
				prrk += uprcd;
			}
																										
			prrp = uprl;
			prrk = uprc;

			Property pp = new Property(person.getProperties());
			if (pp==null) {
				pp = new Property("");
			} else {
				pp = new Property(person.getProperties());
			}
			for (int i=0;i<upropCnt;i++) {
				String sprop = pp.getStringProperty(upropN[i], null);				
				if (sprop != null) {
					
					try {
						// Text is copied as is, numbers are parsed and booleans are 1 only for
						// "T"; a parse failure writes 0 and a missing property keeps the reset
						// value.
						switch(upropT.charAt(i)) {
						case 'T':
							table.add(prrp,prrk, sprop);
							break;
						case 'N':
							if (sprop.indexOf(".") > 0) {
								bigDecimal = new BigDecimal(Double.parseDouble(sprop));
								table.add(prrp,prrk, bigDecimal);
							} else {
								bigDecimal = new BigDecimal(Double.parseDouble(sprop+".0"));
								table.add(prrp,prrk, bigDecimal);
							}
							break;
						case 'B':
							if ("T".equals(sprop)) {
								table.add(prrp,prrk, Formula.BD_ONE);
							} else {
								table.add(prrp,prrk, Formula.BD_ZERO);
							}
							break;
						}
					} catch (Throwable tt) {
						table.add(prrp,prrk, Formula.BD_ZERO);
					}			
				}
				prrp += uprld;
				prrk += uprcd;
				
			}
			
			
			// With autocalc off the table is recalculated here; a failure is printed and the cell
			// is still read.
			if (!autocalc) { 
				try {
					table.recalculate();
				} catch (Throwable tt) {
					tt.printStackTrace();
				}
			}
			int x = sp.getIntProperty("pos.c",0);
			int y = sp.getIntProperty("pos.l",3);
			Object o3 = table.getValue(y, x);
			double value = 0;			
			if (o3 != null && o3.getClass() == BigDecimal.class) {
				value = ((BigDecimal)o3).doubleValue();
			}
			return (int) value;
		}

		
		@Override
		public String getDescription(Person p, Date d, boolean ft) {			
			if (table == null) {			
				table = Table.fromData(tableName, tableCode, autocalc);
			}
			// Text in cell (1,1) is the description, followed by the example and its points.
			Object txt = table.getValue(1,1);
			String ret = "";
			if (txt != null && txt.getClass() == String.class) {
				ret = txt+"";
			}
			
			if (exampleValue != null) {
				ret += " ["+exampleValue + ":P="+getPoints(exampleValue,"", p, d, ft)+ "]";
			}
			
			return ret;
		}
		
		@Override
		public double invertResultValue(double d) {
			// Undoes the scaling in getPoints: with r = 1, 125 maps back to 12.5.
			return d / Math.pow((double)10, (double)r);
		}		

		
		public double makeResultValue(int d) {
			return d * Math.pow((double)10, (double)r);
		}		

		
		@Override
		public ArrayList<BigDecimal> getListValues(int targetType) {
			// sl is the compareTo result that ends a range: above the end for type 1 (ascending),
			// below it otherwise; ends are included.
			int sl = 0;
			if (targetType==1) {
				sl = 1;
			} else {
				sl = -1;
			}
			
			ArrayList<BigDecimal> values = new ArrayList<BigDecimal>();
			if (table==null)
				table = Table.fromData(tableName, tableCode, autocalc);
						
			// row 15 holds: start, increment, end, increment, end, ... (each end starts the next range)
			int x = 0;
			Object start = table.getValue(15,x);			
			Object inc = table.getValue(15,x+1);				
			// No increment in the second cell gives an empty list.
			if (inc != null) {
				while (true) {
					BigDecimal bdCur = (BigDecimal) start;
					BigDecimal bdInc = (BigDecimal) inc;
					int endCol = x+2;
					start = table.getValue(15,endCol);
					x+=3;
					inc = table.getValue(15,x);
					BigDecimal bdEnd = (BigDecimal) start;
					// For type 1 the cells 10, 5, 20, "STOP" give 10, 15, 20.
					while (bdCur.compareTo(bdEnd)!=sl) {
						values.add(bdCur);
						bdCur = bdCur.add(bdInc);
						// Beyond 500 values the list is returned at once.
						if (values.size()>500) {
							return values;
						}
					}
					Log.i("BD", "# BD "+values.size());
					if (values.size()>500) {
						return values;
					}
					if ("STOP".equals(inc)) {
						return values;
					}
					// The end column becomes the next range's start, followed by its increment and
					// end.
					x = endCol;
				}
			}
			
			return values;
		}

	}
	


	/**
	 * Converts a number to the raw result scale of a table-based first target; other pointers give
	 * 0.0.
	 */
	public double makeResultValue(int v) {
		if (points.get(0) instanceof PointerGeneric) {
			return ((PointerGeneric)points.get(0)).makeResultValue(v);
		}
		return 0.0;
		
	}

	/**
	 * Builds a points table: a header with the translated, underlined title when set, then one
	 * line per target with its padded value, unit and the points its pointer gives for that value,
	 * plus any description on the next line indented by three spaces. html switches breaks, spaces
	 * and underline to HTML.
	 */
	public String getInfoText(boolean html, Activity activity,Program prg, Person p, Date d, boolean ft) {
		String lf = "\n";
		String ws = " ";
		String ws3 = ws+ws+ws;
		String ul = "";
		String ule = "";
		
		if (html) {
			lf = "<br>";
			ws = "&nbsp;";
			ws3 = ws+ws+ws;
			ul = "<u>";
			ule = "</u>";
		}
				
		String tt = property.getStringProperty("title", null);
		if (tt != null) {
			tt = prg.getTranslation(tt);
		}
		String unit = property.getStringProperty("unit", "");
		
		String t = activity.getString(R.string.gui_points1);
		t+=" ";
		t+= tt==null?"":activity.getString(R.string.gui_points2)+" "+ul+tt+ule+" ";
		
		t += activity.getString(R.string.gui_points3)+":"+lf;	
		String pts = activity.getString(R.string.gui_points4);
		for (int i=0;i<targets.size();i++) {
			String add = points.get(i).getDescription(p, d, ft);
			if (add != null) {
				add = lf+ws3+"("+add+")";
			} else {
				add = "";
			}
			t += ws+pts+" "+targets.get(i)+" "+unit+":"+ws+
			points.get(i).getPoints(targets.get(i),"",p,d,ft)+
			add+
			lf;
		}
		return t;
	}

	
	/**
	 * Returns the live list, so changes made by callers reach this object.
	 */
	public ArrayList<String> getKeys() {
		return keys;
	}

	public ArrayList<Pointer> getPoints() {
		return points;
	}

	public boolean hasRanges() {
		return false;
	}

	/**
	 * With ':' in pframe, dv is taken as seconds and formatted in UTC by that pattern; with only
	 * ',' it gets as many decimals as pframe has after the comma; otherwise the integer part of
	 * dv's text is cut off without rounding.
	 */
	public static String formatValue(double dv, String pframe) {
		String stRet = (""+dv).replace(".",",");
		if(pframe.contains(":")) {
			SimpleDateFormat df = new SimpleDateFormat(pframe);
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			String tim = df.format(new Date((Double.valueOf(dv*1000.0).longValue())));
			// Drops one trailing digit when the fraction is longer than the pattern's: "mm:ss,SS"
			// with 90.5 gives "01:30,500", then "01:30,50".
			if((pframe.length() - pframe.indexOf(',')) < (tim.length() - tim.indexOf(','))) {
				tim = tim.substring(0, tim.length() - 1);
			}
			stRet = tim; 
		} else {
			if (pframe.contains(",")) {
				DecimalFormat dFormat = (DecimalFormat)DecimalFormat.getNumberInstance();
				// "0,00" gives 2 digits, so 12.5 becomes "12,50".
				int digits = (pframe.length() - pframe.indexOf(',')) - 1;
				dFormat.setMinimumFractionDigits(digits);
				dFormat.setMaximumFractionDigits(digits);
				DecimalFormatSymbols sym = new DecimalFormatSymbols();
				sym.setDecimalSeparator(',');
				dFormat.setDecimalFormatSymbols(sym);
				
				stRet = dFormat.format(dv);
			} else {
				// 12.7 becomes "12,7" and then "12".
				stRet = stRet.substring(0,stRet.indexOf(','));
			}
		}
		return stRet;
	}
}
