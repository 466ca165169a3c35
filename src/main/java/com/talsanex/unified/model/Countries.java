/*
 * Supplies a fixed table of countries with phone codes and two-letter codes, built once and then
 * cached in static fields. getCountriesList fills the table on its first call, and
 * getAsListToDisplay and getByIso2Code both read the table through it, so any of the three can
 * trigger the build. The label array is built from the table position by position, so index i of
 * the labels describes the same country as index i of the list. Country carries each entry's
 * values as public final fields.
 */
package com.talsanex.unified.model;

import java.util.ArrayList;
import java.util.List;

public class Countries {

    /**
     * Cache for the table: null until the first getCountriesList call, then returned as the same
     * list on every later call.
     */
    private static List<Country> countriesList;
    /**
     * Cache of labels, filled once by getAsListToDisplay and then returned as the same array, so
     * anything a caller writes into it is seen by all later callers.
     */
    private static CharSequence[] listToDisplay;

    /**
     * Must equal the number of entries added in getCountriesList, which is 193 now. The label loop
     * reads exactly this many items, so fewer entries throw IndexOutOfBoundsException and extra
     * entries get no label. It also sets the ArrayList's starting capacity.
     */
    private static final int COUNTRIES_SIZE = 193;

    /**
     * Returns one label per country in list order: the name, a space, a plus sign and then the
     * phone code.
     */
    public static CharSequence[] getAsListToDisplay() {
        // Only the first call builds the array; later calls go straight to the return.
        if (listToDisplay == null) {
            listToDisplay = new CharSequence[COUNTRIES_SIZE];
            // This local name hides the static cache but refers to the same list, which this call
            // builds if it does not exist yet.
            List<Country> countriesList = getCountriesList();
            for (int i = 0; i < COUNTRIES_SIZE; i++) {
                Country country = countriesList.get(i);
                // For example, the first entry gives "Afghanistan +93" and Canada gives "Canada
                // +1". Countries that share a code get labels that differ only in the name.
                listToDisplay[i] = country.name + " +" + country.phoneCode;
            }
        }
        return listToDisplay;
    }

    /**
     * Builds the table on the first call and caches it. The null check below makes every later
     * call return that list without adding the entries again.
     */
    public static List<Country> getCountriesList() {
        if (countriesList != null) {
            return countriesList;
        }
        // Sized to the expected count so the 193 adds below need no resizing.
        List<Country> list = new ArrayList<Country>(COUNTRIES_SIZE);

        // The arguments are the name, the phone code without a plus sign, the two-letter code and
        // the three-letter code. An entry's position in the list is what ties it to its label.
        list.add(new Country("Afghanistan", "93", "AF", "AFG"));
        list.add(new Country("Albania", "355", "AL", "ALB"));
        list.add(new Country("Algeria", "213", "DZ", "DZA"));
        list.add(new Country("Andorra", "376", "AD", "AND"));
        list.add(new Country("Angola", "244", "AO", "AGO"));
        // Phone codes are strings, so a code with an area prefix such as 1268 keeps all four
        // digits and shows as +1268.
        list.add(new Country("Antigua and Barbuda", "1268", "AG", "ATG"));
        list.add(new Country("Argentina", "54", "AR", "ARG"));
        list.add(new Country("Armenia", "374", "AM", "ARM"));
        list.add(new Country("Australia", "61", "AU", "AUS"));
        list.add(new Country("Austria", "43", "AT", "AUT"));
        list.add(new Country("Azerbaijan", "994", "AZ", "AZE"));
        // Names are stored and shown exactly as written, including comma-inverted forms like this
        // one.
        list.add(new Country("Bahamas, The", "1242", "BS", "BHS"));
        list.add(new Country("Bahrain", "973", "BH", "BHR"));
        list.add(new Country("Bangladesh", "880", "BD", "BGD"));
        list.add(new Country("Barbados", "1246", "BB", "BRB"));
        list.add(new Country("Belarus", "375", "BY", "BLR"));
        list.add(new Country("Belgium", "32", "BE", "BEL"));
        list.add(new Country("Belize", "501", "BZ", "BLZ"));
        list.add(new Country("Benin", "229", "BJ", "BEN"));
        list.add(new Country("Bhutan", "975", "BT", "BTN"));
        list.add(new Country("Bolivia", "591", "BO", "BOL"));
        list.add(new Country("Bosnia and Herzegovina", "387", "BA", "BIH"));
        list.add(new Country("Botswana", "267", "BW", "BWA"));
        list.add(new Country("Brazil", "55", "BR", "BRA"));
        list.add(new Country("Brunei", "673", "BN", "BRN"));
        list.add(new Country("Bulgaria", "359", "BG", "BGR"));
        list.add(new Country("Burkina Faso", "226", "BF", "BFA"));
        list.add(new Country("Burundi", "257", "BI", "BDI"));
        list.add(new Country("Cambodia", "855", "KH", "KHM"));
        list.add(new Country("Cameroon", "237", "CM", "CMR"));
        // Canada and United States both have code 1, so a phone code alone does not identify a
        // country. The two-letter code tells them apart.
        list.add(new Country("Canada", "1", "CA", "CAN"));
        list.add(new Country("Cape Verde", "238", "CV", "CPV"));
        list.add(new Country("Central African Republic", "236", "CF", "CAF"));
        list.add(new Country("Chad", "235", "TD", "TCD"));
        list.add(new Country("Chile", "56", "CL", "CHL"));
        list.add(new Country("China, People's Republic of", "86", "CN", "CHN"));
        list.add(new Country("Colombia", "57", "CO", "COL"));
        list.add(new Country("Comoros", "269", "KM", "COM"));
        list.add(new Country("Congo, Democratic Republic of the", "243", "CD", "COD"));
        list.add(new Country("Congo, Republic of the", "242", "CG", "COG"));
        list.add(new Country("Costa Rica", "506", "CR", "CRI"));
        list.add(new Country("Cote d'Ivoire (Ivory Coast)", "225", "CI", "CIV"));
        list.add(new Country("Croatia", "385", "HR", "HRV"));
        list.add(new Country("Cuba", "53", "CU", "CUB"));
        list.add(new Country("Cyprus", "357", "CY", "CYP"));
        list.add(new Country("Czech Republic", "420", "CZ", "CZE"));
        list.add(new Country("Denmark", "45", "DK", "DNK"));
        list.add(new Country("Djibouti", "253", "DJ", "DJI"));
        list.add(new Country("Dominica", "1767", "DM", "DMA"));
        list.add(new Country("Dominican Republic", "1809", "DO", "DOM"));
        list.add(new Country("Ecuador", "593", "EC", "ECU"));
        list.add(new Country("Egypt", "20", "EG", "EGY"));
        list.add(new Country("El Salvador", "503", "SV", "SLV"));
        list.add(new Country("Equatorial Guinea", "240", "GQ", "GNQ"));
        list.add(new Country("Eritrea", "291", "ER", "ERI"));
        list.add(new Country("Estonia", "372", "EE", "EST"));
        list.add(new Country("Ethiopia", "251", "ET", "ETH"));
        list.add(new Country("Fiji", "679", "FJ", "FJI"));
        list.add(new Country("Finland", "358", "FI", "FIN"));
        list.add(new Country("France", "33", "FR", "FRA"));
        list.add(new Country("Gabon", "241", "GA", "GAB"));
        list.add(new Country("Gambia, The", "220", "GM", "GMB"));
        list.add(new Country("Georgia", "995", "GE", "GEO"));
        list.add(new Country("Germany", "49", "DE", "DEU"));
        list.add(new Country("Ghana", "233", "GH", "GHA"));
        list.add(new Country("Greece", "30", "GR", "GRC"));
        list.add(new Country("Grenada", "1473", "GD", "GRD"));
        list.add(new Country("Guatemala", "502", "GT", "GTM"));
        list.add(new Country("Guinea", "224", "GN", "GIN"));
        list.add(new Country("Guinea-Bissau", "245", "GW", "GNB"));
        list.add(new Country("Guyana", "592", "GY", "GUY"));
        list.add(new Country("Haiti", "509", "HT", "HTI"));
        list.add(new Country("Honduras", "504", "HN", "HND"));
        list.add(new Country("Hungary", "36", "HU", "HUN"));
        list.add(new Country("Iceland", "354", "IS", "ISL"));
        list.add(new Country("India", "91", "IN", "IND"));
        list.add(new Country("Indonesia", "62", "ID", "IDN"));
        list.add(new Country("Iran", "98", "IR", "IRN"));
        list.add(new Country("Iraq", "964", "IQ", "IRQ"));
        list.add(new Country("Ireland", "353", "IE", "IRL"));
        list.add(new Country("Israel", "972", "IL", "ISR"));
        list.add(new Country("Italy", "39", "IT", "ITA"));
        list.add(new Country("Jamaica", "1876", "JM", "JAM"));
        list.add(new Country("Japan", "81", "JP", "JPN"));
        list.add(new Country("Jordan", "962", "JO", "JOR"));
        // Kazakhstan has the same code 7 as Russia, which appears further down.
        list.add(new Country("Kazakhstan", "7", "KZ", "KAZ"));
        list.add(new Country("Kenya", "254", "KE", "KEN"));
        list.add(new Country("Kiribati", "686", "KI", "KIR"));
        list.add(new Country("Korea, Democratic People's Republic of (North Korea)", "850", "KP", "PRK"));
        list.add(new Country("Korea, Republic of  (South Korea)", "82", "KR", "KOR"));
        list.add(new Country("Kuwait", "965", "KW", "KWT"));
        list.add(new Country("Kyrgyzstan", "996", "KG", "KGZ"));
        list.add(new Country("Laos", "856", "LA", "LAO"));
        list.add(new Country("Latvia", "371", "LV", "LVA"));
        list.add(new Country("Lebanon", "961", "LB", "LBN"));
        list.add(new Country("Lesotho", "266", "LS", "LSO"));
        list.add(new Country("Liberia", "231", "LR", "LBR"));
        list.add(new Country("Libya", "218", "LY", "LBY"));
        list.add(new Country("Liechtenstein", "423", "LI", "LIE"));
        list.add(new Country("Lithuania", "370", "LT", "LTU"));
        list.add(new Country("Luxembourg", "352", "LU", "LUX"));
        list.add(new Country("Macedonia", "389", "MK", "MKD"));
        list.add(new Country("Madagascar", "261", "MG", "MDG"));
        list.add(new Country("Malawi", "265", "MW", "MWI"));
        list.add(new Country("Malaysia", "60", "MY", "MYS"));
        list.add(new Country("Maldives", "960", "MV", "MDV"));
        list.add(new Country("Mali", "223", "ML", "MLI"));
        list.add(new Country("Malta", "356", "MT", "MLT"));
        list.add(new Country("Marshall Islands", "692", "MH", "MHL"));
        list.add(new Country("Mauritania", "222", "MR", "MRT"));
        list.add(new Country("Mauritius", "230", "MU", "MUS"));
        list.add(new Country("Mexico", "52", "MX", "MEX"));
        list.add(new Country("Micronesia", "691", "FM", "FSM"));
        list.add(new Country("Moldova", "373", "MD", "MDA"));
        list.add(new Country("Monaco", "377", "MC", "MCO"));
        list.add(new Country("Mongolia", "976", "MN", "MNG"));
        list.add(new Country("Montenegro", "382", "ME", "MNE"));
        list.add(new Country("Morocco", "212", "MA", "MAR"));
        list.add(new Country("Mozambique", "258", "MZ", "MOZ"));
        list.add(new Country("Myanmar (Burma)", "95", "MM", "MMR"));
        list.add(new Country("Namibia", "264", "NA", "NAM"));
        list.add(new Country("Nauru", "674", "NR", "NRU"));
        list.add(new Country("Nepal", "977", "NP", "NPL"));
        list.add(new Country("Netherlands", "31", "NL", "NLD"));
        list.add(new Country("New Zealand", "64", "NZ", "NZL"));
        list.add(new Country("Nicaragua", "505", "NI", "NIC"));
        list.add(new Country("Niger", "227", "NE", "NER"));
        list.add(new Country("Nigeria", "234", "NG", "NGA"));
        list.add(new Country("Norway", "47", "NO", "NOR"));
        list.add(new Country("Oman", "968", "OM", "OMN"));
        list.add(new Country("Pakistan", "92", "PK", "PAK"));
        list.add(new Country("Palau", "680", "PW", "PLW"));
        list.add(new Country("Panama", "507", "PA", "PAN"));
        list.add(new Country("Papua New Guinea", "675", "PG", "PNG"));
        list.add(new Country("Paraguay", "595", "PY", "PRY"));
        list.add(new Country("Peru", "51", "PE", "PER"));
        list.add(new Country("Philippines", "63", "PH", "PHL"));
        list.add(new Country("Poland", "48", "PL", "POL"));
        list.add(new Country("Portugal", "351", "PT", "PRT"));
        list.add(new Country("Qatar", "974", "QA", "QAT"));
        list.add(new Country("Romania", "40", "RO", "ROU"));
        list.add(new Country("Russia", "7", "RU", "RUS"));
        list.add(new Country("Rwanda", "250", "RW", "RWA"));
        list.add(new Country("Saint Kitts and Nevis", "1869", "KN", "KNA"));
        list.add(new Country("Saint Lucia", "1758", "LC", "LCA"));
        list.add(new Country("Saint Vincent and the Grenadines", "1784", "VC", "VCT"));
        list.add(new Country("Samoa", "685", "WS", "WSM"));
        list.add(new Country("San Marino", "378", "SM", "SMR"));
        list.add(new Country("Sao Tome and Principe", "239", "ST", "STP"));
        list.add(new Country("Saudi Arabia", "966", "SA", "SAU"));
        list.add(new Country("Senegal", "221", "SN", "SEN"));
        list.add(new Country("Serbia", "381", "RS", "SRB"));
        list.add(new Country("Seychelles", "248", "SC", "SYC"));
        list.add(new Country("Sierra Leone", "232", "SL", "SLE"));
        list.add(new Country("Singapore", "65", "SG", "SGP"));
        list.add(new Country("Slovakia", "421", "SK", "SVK"));
        list.add(new Country("Slovenia", "386", "SI", "SVN"));
        list.add(new Country("Solomon Islands", "677", "SB", "SLB"));
        list.add(new Country("Somalia", "252", "SO", "SOM"));
        list.add(new Country("South Africa", "27", "ZA", "ZAF"));
        list.add(new Country("Spain", "34", "ES", "ESP"));
        list.add(new Country("Sri Lanka", "94", "LK", "LKA"));
        list.add(new Country("Sudan", "249", "SD", "SDN"));
        list.add(new Country("Suriname", "597", "SR", "SUR"));
        list.add(new Country("Swaziland", "268", "SZ", "SWZ"));
        list.add(new Country("Sweden", "46", "SE", "SWE"));
        list.add(new Country("Switzerland", "41", "CH", "CHE"));
        list.add(new Country("Syria", "963", "SY", "SYR"));
        list.add(new Country("Tajikistan", "992", "TJ", "TJK"));
        list.add(new Country("Tanzania", "255", "TZ", "TZA"));
        list.add(new Country("Thailand", "66", "TH", "THA"));
        list.add(new Country("Timor-Leste (East Timor)", "670", "TL", "TLS"));
        list.add(new Country("Togo", "228", "TG", "TGO"));
        list.add(new Country("Tonga", "676", "TO", "TON"));
        list.add(new Country("Trinidad and Tobago", "1868", "TT", "TTO"));
        list.add(new Country("Tunisia", "216", "TN", "TUN"));
        list.add(new Country("Turkey", "90", "TR", "TUR"));
        list.add(new Country("Turkmenistan", "993", "TM", "TKM"));
        list.add(new Country("Tuvalu", "688", "TV", "TUV"));
        list.add(new Country("Uganda", "256", "UG", "UGA"));
        list.add(new Country("Ukraine", "380", "UA", "UKR"));
        list.add(new Country("United Arab Emirates", "971", "AE", "ARE"));
        list.add(new Country("United Kingdom", "44", "GB", "GBR"));
        // Has the same code 1 as Canada; getByIso2Code("US") is what separates the two.
        list.add(new Country("United States", "1", "US", "USA"));
        list.add(new Country("Uruguay", "598", "UY", "URY"));
        list.add(new Country("Uzbekistan", "998", "UZ", "UZB"));
        list.add(new Country("Vanuatu", "678", "VU", "VUT"));
        list.add(new Country("Vatican City", "379", "VA", "VAT"));
        list.add(new Country("Venezuela", "58", "VE", "VEN"));
        list.add(new Country("Vietnam", "84", "VN", "VNM"));
        list.add(new Country("Yemen", "967", "YE", "YEM"));
        list.add(new Country("Zambia", "260", "ZM", "ZMB"));
        list.add(new Country("Zimbabwe", "263", "ZW", "ZWE"));

        // Assigned only after every entry has been added; from then on the early return at the top
        // of the method serves this list.
        countriesList = list;
        return list;
    }

    /**
     * Scans the table in order with String.equals and returns the first match. The match is
     * case-sensitive, so "us" finds nothing. A null argument also finds nothing, because
     * equals(null) is false.
     */
    public static Country getByIso2Code(String iso2Code) {
        for (Country country : getCountriesList()) {
            if (country.iso2Code.equals(iso2Code)) {
                return country;
            }
        }
        // Returns null when no code matches, so reading a field of the result without a check
        // throws NullPointerException.
        return null;
    }


    /**
     * Holds one country entry. The constructor is package-private, so entries are created inside
     * this package, as the table above does. Its fields are final and are read directly instead of
     * through getters.
     */
    public static class Country {
        /**
         * Digits only, with no leading plus; getAsListToDisplay adds the plus when it builds the
         * labels.
         */
        public final String phoneCode;
        public final String iso2Code;
        public final String name;

        Country(String name, String phoneCode, String iso2Code, String iso3Code) {
            this.name = name;
            this.phoneCode = phoneCode;
            this.iso2Code = iso2Code;
        }
    }
}
