/*
 * Converts size strings with an optional cm or inch suffix into points for report layout.
 */
package de.obdelix.report;

public class ReportObject {

	public static final float ZOLL2ZOLL = 72; // points per inch

	public static final float CM2ZOLL = 28.346397f;  // points per cm

    /**
     * A comma is read as a decimal point, so "2,5cm" becomes 2.5 × 28.346 ≈ 70.9 points; a bare
     * number is returned unscaled.
     */
    public static float getSize(String size) {

        float factor = 1;
        int length = 0;

        size = size.replace(",", ".");
        
        if (size.endsWith("cm")) {
            length = 2;
            factor = CM2ZOLL;
        }
        
        if (size.endsWith("inch")) {
            length = 4;
            factor = ZOLL2ZOLL;
        }
        String number = size.substring(0, size.length() - length).trim();
        if (number.indexOf(".") < 0) {
            number += ".0";
        }
        return Float.valueOf(number) * factor;        
    }


}
