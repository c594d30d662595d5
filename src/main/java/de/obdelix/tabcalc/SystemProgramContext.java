package de.obdelix.tabcalc;

import java.io.IOException;
import java.util.Hashtable;

public class SystemProgramContext implements ProgramContext {

	@Override
	public void displayMessage(String str, Table table) {
		// replaces every "#(cell)" placeholder with the cell's display string
		int pos = 0;
		for (; ;) {
			// Scanning continues after each inserted display string, so its text is not expanded
			// in turn. Every "#(" needs a later ")".
			int boi = str.indexOf("#(", pos);
			if (boi < 0)
				break;
			int eoi = str.indexOf(")", boi);
			String s1 = str.substring(boi + 2, eoi);
			int[] crds = table.getCoordinates(s1);
			char ct = table.getCellType(s1);
			Hashtable<Integer, Object> ln = table
					.getLines().get(crds[0]);
			s1 = table.getDisplayString(ln.get(crds[1]), ct);
			str = str.substring(0, boi) + s1 + str.substring(eoi + 1);
			pos = boi + s1.length();
		}
		System.out.println(str);
	}

	@Override
	public Double readInput() {
		byte[] bArr = new byte[1024];
		try {
			// A single read of at most 1024 bytes. On a read failure the buffer stays zeroed and
			// the result is 0.0.
			System.in.read(bArr);
		} catch (IOException ioe) {
		}
		String srv = new String(bArr);
		Double dRet = 0.0;
		try {
			// parseDouble trims the line end and the unused zero bytes. Unparseable input gives
			// 0.0.
			dRet = Double.parseDouble(srv);
		} catch (Throwable T) {
			dRet = 0.0;
		}
		return dRet;
	}

	@Override
	public void saveTable(String name, Table table) {

	}

	@Override
	public Table loadTable(String name) {
		return null;
	}

}
