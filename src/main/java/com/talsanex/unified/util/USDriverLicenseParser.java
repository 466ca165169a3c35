/*
 * Turns the barcode field map into a DriverLicense, with title-cased names, state, license number,
 * birthday and expiration date. First and middle names come from DAC and DAD when DAC exists, and
 * otherwise are split from DCT.
 */
package com.talsanex.unified.util;

import com.talsanex.unified.model.DriverLicense;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class USDriverLicenseParser {
	public static DriverLicense parseLicense(HashMap<String, String> pdf417) {
		String firstName, middleName;
		if(pdf417.containsKey("DAC")) {
			firstName = StringUtils.capitalizeFully(pdf417.get("DAC"));
			// A missing DAD key gives a null middle name, because capitalizeFully returns null
			// unchanged.
			middleName = StringUtils.capitalizeFully(pdf417.get("DAD"));
		} else {
			// DCT holds all given names; the first word is the first name, the rest the middle name.
			// Without it both stay empty.
			String name = StringUtils.capitalizeFully(pdf417.containsKey("DCT") ? pdf417.get("DCT") : "");
			int firstSpace = name.indexOf(' ');
			if(firstSpace != -1) {
				// "JOHN PAUL LEE" gives "John" as the first name and "Paul Lee" as the middle
				// name.
				firstName  = name.substring(0, firstSpace);
				middleName = name.substring(firstSpace + 1);
			} else {
				firstName = name;
				middleName = "";
			}
		}

		String lastName = StringUtils.capitalizeFully(pdf417.get("DCS"));
		// DBB and DBA must be present, since parseDate calls substring on the value.
		Date birthday = parseDate(pdf417.get("DBB"));
		String state = pdf417.get("DAJ");
		String licenseNum = pdf417.get("DAQ");
		Date expirationDate = parseDate(pdf417.get("DBA"));
		return new DriverLicense(firstName, middleName, lastName, state, licenseNum, birthday, expirationDate);
	}

	// Dates are encoded as MMDDYYYY
	private static Date parseDate(String s) {
		// Calendar months are zero-based, hence the -1. "03152030" gives year 2030, month index 2
		// and day 15, which is 15 March 2030.
		return new GregorianCalendar(
				Integer.parseInt(s.substring(4)),
				Integer.parseInt(s.substring(0, 2)) - 1,
				Integer.parseInt(s.substring(2, 4))
		).getTime();
	}
}
