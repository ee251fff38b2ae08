/*
 * Maps a numeric MMSI to a country label and a flag-image resource name. The constructor runs
 * three steps in a fixed order: extractMid takes the first three decimal digits of an MMSI with
 * nine or more digits, lookupCountryCode turns that MID into a label through one switch, and
 * flagResourceName puts "ic_flag_" in front of the lowercased label. Each step reads the field set
 * by the step before it, so the order cannot change. The results are stored once and then only
 * read through the two getters. An MMSI whose MID has no case in the switch yields "unknown" and
 * "ic_flag_unknown".
 */
package nmea;

/**
 * Extract and list country affiliation associated with a given MMSI value
 *
 */

public class MmsiCountry {

    /**
     * Three-digit prefix of the MMSI, or 0 when the MMSI has eight or fewer digits; 0 matches no
     * case, so it always leads to "unknown".
     */
    private final int mid;
    /**
     * Label from the switch: mostly two-letter codes such as "DE", but a few MIDs give a full name
     * such as "Azores" or "AdelieLand", and unmatched MIDs give "unknown".
     */
    private final String countryCode;
    /**
     * Set once in the constructor and never reassigned in the shown code, although it is not
     * declared final.
     */
    private String flagIcon;

    // Provide an MMSI value on construction
    public MmsiCountry(int mmsi) {
        // Must run first: lookupCountryCode reads mid, and an instance method that reads this
        // final field before it is assigned sees the default 0, which would always give "unknown".
        mid = extractMid(mmsi);
        // Must come after the mid assignment and before flagResourceName, which calls toLowerCase
        // on countryCode and would throw NullPointerException while it is still null.
        countryCode = lookupCountryCode();
        flagIcon = flagResourceName();
    }

    // Create flag image file name from country code
    private String flagResourceName() {
        // The label is lowercased and appended unchanged, so MID 211 gives "ic_flag_de", 204 gives
        // "ic_flag_azores", 501 gives "ic_flag_adelieland" and an unmatched MID gives
        // "ic_flag_unknown".
        return "ic_flag_" + countryCode.toLowerCase();
    }

    // Lookup MID and assign corresponding country code
    private String lookupCountryCode() {
        // Kept for any MID not listed below. That includes the 0 that extractMid returns for short
        // MMSIs and the gaps inside the ranges, such as 217, 221 to 223, 260 and 302.
        String cc = "unknown";
        // Cases are grouped by first digit: 2xx is mostly European codes, 3xx mostly North and
        // Central America and the Caribbean, 4xx Asia and the Middle East, 5xx mostly Oceania and
        // Southeast Asia, 6xx Africa and 7xx South America. Many labels belong to several MIDs, so
        // the mapping is many-to-one. Every listed case sets cc and breaks, so no case falls
        // through into the next.
        switch (mid) {
            // In the 2xx block, 242 maps to "MA", and 204 ("Azores"), 255 ("Madeira"), 262
            // ("Montenegro") and 279 ("Serbia") give names instead of two-letter codes.
            case 201:
                cc = "AL";
                break;
            case 202:
                cc = "AD";
                break;
            case 203:
                cc = "AT";
                break;
            case 204:
                cc = "Azores";
                break;
            case 205:
                cc = "BE";
                break;
            case 206:
                cc = "BY";
                break;
            case 207:
                cc = "BG";
                break;
            case 208:
                cc = "VA";
                break;
            // 209, 210 and 212 all give "CY"; likewise 215, 229, 248, 249 and 256 all give "MT".
            case 209:
                cc = "CY";
                break;
            case 210:
                cc = "CY";
                break;
            // 211 and 218 both give "DE", and 219 and 220 both give "DK".
            case 211:
                cc = "DE";
                break;
            case 212:
                cc = "CY";
                break;
            case 213:
                cc = "GE";
                break;
            case 214:
                cc = "MD";
                break;
            case 215:
                cc = "MT";
                break;
            case 216:
                cc = "AM";
                break;
            case 218:
                cc = "DE";
                break;
            case 219:
                cc = "DK";
                break;
            case 220:
                cc = "DK";
                break;
            case 224:
                cc = "ES";
                break;
            case 225:
                cc = "ES";
                break;
            case 226:
                cc = "FR";
                break;
            case 227:
                cc = "FR";
                break;
            case 228:
                cc = "FR";
                break;
            case 229:
                cc = "MT";
                break;
            case 230:
                cc = "FI";
                break;
            case 231:
                cc = "FO";
                break;
            // 232 through 235 all give "UK", so every one of them yields the flag name
            // "ic_flag_uk".
            case 232:
                cc = "UK";
                break;
            case 233:
                cc = "UK";
                break;
            case 234:
                cc = "UK";
                break;
            case 235:
                cc = "UK";
                break;
            case 236:
                cc = "GI";
                break;
            // 237, 239, 240 and 241 give "GR", while 238 between them gives "HR".
            case 237:
                cc = "GR";
                break;
            case 238:
                cc = "HR";
                break;
            case 239:
                cc = "GR";
                break;
            case 240:
                cc = "GR";
                break;
            case 241:
                cc = "GR";
                break;
            case 242:
                cc = "MA";
                break;
            case 243:
                cc = "HU";
                break;
            // 244 to 246 all give "NL".
            case 244:
                cc = "NL";
                break;
            case 245:
                cc = "NL";
                break;
            case 246:
                cc = "NL";
                break;
            case 247:
                cc = "IT";
                break;
            case 248:
                cc = "MT";
                break;
            case 249:
                cc = "MT";
                break;
            case 250:
                cc = "IE";
                break;
            case 251:
                cc = "IS";
                break;
            case 252:
                cc = "LI";
                break;
            case 253:
                cc = "LU";
                break;
            case 254:
                cc = "MC";
                break;
            case 255:
                cc = "Madeira";
                break;
            case 256:
                cc = "MT";
                break;
            // 257 to 259 give "NO"; 260 has no case and returns "unknown".
            case 257:
                cc = "NO";
                break;
            case 258:
                cc = "NO";
                break;
            case 259:
                cc = "NO";
                break;
            case 261:
                cc = "PL";
                break;
            case 262:
                cc = "Montenegro";
                break;
            case 263:
                cc = "PT";
                break;
            case 264:
                cc = "RO";
                break;
            case 265:
                cc = "SE";
                break;
            case 266:
                cc = "SE";
                break;
            case 267:
                cc = "SK";
                break;
            case 268:
                cc = "SM";
                break;
            case 269:
                cc = "CH";
                break;
            case 270:
                cc = "CZ";
                break;
            case 271:
                cc = "TR";
                break;
            case 272:
                cc = "UA";
                break;
            case 273:
                cc = "RU";
                break;
            case 274:
                cc = "MK";
                break;
            case 275:
                cc = "LV";
                break;
            case 276:
                cc = "EE";
                break;
            case 277:
                cc = "LT";
                break;
            case 278:
                cc = "SI";
                break;
            case 279:
                cc = "Serbia";
                break;
            // The 3xx block starts at 301 and has no case for 302. 303 gives the name "Alaska",
            // 307 gives "Aruba", and 306 gives "AN".
            case 301:
                cc = "AI";
                break;
            case 303:
                cc = "Alaska";
                break;
            case 304:
                cc = "AG";
                break;
            case 305:
                cc = "AG";
                break;
            case 306:
                cc = "AN";
                break;
            case 307:
                cc = "Aruba";
                break;
            // 308, 309 and 311 give "BS", with 310 between them giving "BM".
            case 308:
                cc = "BS";
                break;
            case 309:
                cc = "BS";
                break;
            case 310:
                cc = "BM";
                break;
            case 311:
                cc = "BS";
                break;
            case 312:
                cc = "BZ";
                break;
            case 314:
                cc = "BB";
                break;
            case 316:
                cc = "CA";
                break;
            case 319:
                cc = "KY";
                break;
            case 321:
                cc = "CR";
                break;
            case 323:
                cc = "CU";
                break;
            case 325:
                cc = "DM";
                break;
            case 327:
                cc = "DO";
                break;
            case 329:
                cc = "GP";
                break;
            case 330:
                cc = "GD";
                break;
            case 331:
                cc = "GL";
                break;
            case 332:
                cc = "GT";
                break;
            case 334:
                cc = "HN";
                break;
            case 336:
                cc = "HT";
                break;
            // 338 and 366 to 369 all give "US"; 303 stays separate as "Alaska", so it gets its own
            // flag name.
            case 338:
                cc = "US";
                break;
            case 339:
                cc = "JM";
                break;
            case 341:
                cc = "KN";
                break;
            case 343:
                cc = "LC";
                break;
            case 345:
                cc = "MX";
                break;
            case 347:
                cc = "MQ";
                break;
            case 348:
                cc = "MS";
                break;
            // This is the largest group in the table: 351 to 357 and 370 to 373 all give "PA".
            case 350:
                cc = "NI";
                break;
            case 351:
                cc = "PA";
                break;
            case 352:
                cc = "PA";
                break;
            case 353:
                cc = "PA";
                break;
            case 354:
                cc = "PA";
                break;
            case 355:
                cc = "PA";
                break;
            case 356:
                cc = "PA";
                break;
            case 357:
                cc = "PA";
                break;
            case 358:
                cc = "PR";
                break;
            case 359:
                cc = "SV";
                break;
            case 361:
                cc = "PM";
                break;
            case 362:
                cc = "TT";
                break;
            case 364:
                cc = "TC";
                break;
            case 366:
                cc = "US";
                break;
            case 367:
                cc = "US";
                break;
            case 368:
                cc = "US";
                break;
            case 369:
                cc = "US";
                break;
            case 370:
                cc = "PA";
                break;
            case 371:
                cc = "PA";
                break;
            case 372:
                cc = "PA";
                break;
            case 373:
                cc = "PA";
                break;
            // 375 to 377 give "VC"; 378 and 379 give "VG" and "VI".
            case 375:
                cc = "VC";
                break;
            case 376:
                cc = "VC";
                break;
            case 377:
                cc = "VC";
                break;
            case 378:
                cc = "VG";
                break;
            case 379:
                cc = "VI";
                break;
            // In the 4xx block, 412 to 414 give "CN", 431 and 432 give "JP", 440 and 441 give
            // "KR", and 473 and 475 give "YE". 416 and 477 are separate entries giving "TW" and
            // "HK".
            case 401:
                cc = "AF";
                break;
            case 403:
                cc = "SA";
                break;
            case 405:
                cc = "BD";
                break;
            case 408:
                cc = "BH";
                break;
            case 410:
                cc = "BT";
                break;
            case 412:
                cc = "CN";
                break;
            case 413:
                cc = "CN";
                break;
            case 414:
                cc = "CN";
                break;
            case 416:
                cc = "TW";
                break;
            case 417:
                cc = "LK";
                break;
            case 419:
                cc = "IN";
                break;
            case 422:
                cc = "IR";
                break;
            case 423:
                cc = "AZ";
                break;
            case 425:
                cc = "IQ";
                break;
            case 428:
                cc = "IL";
                break;
            case 431:
                cc = "JP";
                break;
            case 432:
                cc = "JP";
                break;
            case 434:
                cc = "TM";
                break;
            case 436:
                cc = "KZ";
                break;
            case 437:
                cc = "UZ";
                break;
            case 438:
                cc = "JO";
                break;
            case 440:
                cc = "KR";
                break;
            case 441:
                cc = "KR";
                break;
            case 443:
                cc = "PS";
                break;
            case 445:
                cc = "KP";
                break;
            case 447:
                cc = "KW";
                break;
            case 450:
                cc = "LB";
                break;
            case 451:
                cc = "KG";
                break;
            case 453:
                cc = "MO";
                break;
            case 455:
                cc = "MV";
                break;
            case 457:
                cc = "MN";
                break;
            case 459:
                cc = "NP";
                break;
            case 461:
                cc = "OM";
                break;
            case 463:
                cc = "PK";
                break;
            case 466:
                cc = "QA";
                break;
            case 468:
                cc = "SY";
                break;
            case 470:
                cc = "AE";
                break;
            case 473:
                cc = "YE";
                break;
            case 475:
                cc = "YE";
                break;
            case 477:
                cc = "HK";
                break;
            case 478:
                cc = "BA";
                break;
            // The 5xx block starts with 501, which gives the name "AdelieLand", so its flag name
            // is "ic_flag_adelieland".
            case 501:
                cc = "AdelieLand";
                break;
            case 503:
                cc = "AU";
                break;
            case 506:
                cc = "MM";
                break;
            case 508:
                cc = "BN";
                break;
            case 510:
                cc = "FM";
                break;
            case 511:
                cc = "PW";
                break;
            case 512:
                cc = "NZ";
                break;
            // 514 and 515 both give "KH".
            case 514:
                cc = "KH";
                break;
            case 515:
                cc = "KH";
                break;
            case 516:
                cc = "CX";
                break;
            case 518:
                cc = "CK";
                break;
            case 520:
                cc = "FJ";
                break;
            case 523:
                cc = "CC";
                break;
            case 525:
                cc = "ID";
                break;
            case 529:
                cc = "KI";
                break;
            case 531:
                cc = "LA";
                break;
            case 533:
                cc = "MY";
                break;
            case 536:
                cc = "MP";
                break;
            case 538:
                cc = "MH";
                break;
            case 540:
                cc = "NC";
                break;
            case 542:
                cc = "NU";
                break;
            case 544:
                cc = "NR";
                break;
            case 546:
                cc = "PF";
                break;
            case 548:
                cc = "PH";
                break;
            case 553:
                cc = "PG";
                break;
            case 555:
                cc = "PN";
                break;
            case 557:
                cc = "SB";
                break;
            case 559:
                cc = "AS";
                break;
            case 561:
                cc = "WS";
                break;
            // 563 to 566 all give "SG", and 576 and 577 below both give "VU".
            case 563:
                cc = "SG";
                break;
            case 564:
                cc = "SG";
                break;
            case 565:
                cc = "SG";
                break;
            case 566:
                cc = "SG";
                break;
            case 567:
                cc = "TH";
                break;
            case 570:
                cc = "TO";
                break;
            case 572:
                cc = "TV";
                break;
            case 574:
                cc = "VN";
                break;
            case 576:
                cc = "VU";
                break;
            case 577:
                cc = "VU";
                break;
            case 578:
                cc = "WF";
                break;
            // In the 6xx block, 608 gives the name "Ascension", and 607, 618 and 635 all give
            // "TF".
            case 601:
                cc = "ZA";
                break;
            case 603:
                cc = "AO";
                break;
            case 605:
                cc = "DZ";
                break;
            case 607:
                cc = "TF";
                break;
            case 608:
                cc = "Ascension";
                break;
            case 609:
                cc = "BI";
                break;
            case 610:
                cc = "BJ";
                break;
            case 611:
                cc = "BW";
                break;
            case 612:
                cc = "CF";
                break;
            case 613:
                cc = "CM";
                break;
            case 615:
                cc = "CG";
                break;
            case 616:
                cc = "KM";
                break;
            case 617:
                cc = "CV";
                break;
            case 618:
                cc = "TF";
                break;
            case 619:
                cc = "CI";
                break;
            case 621:
                cc = "DJ";
                break;
            case 622:
                cc = "EG";
                break;
            case 624:
                cc = "ET";
                break;
            case 625:
                cc = "ER";
                break;
            case 626:
                cc = "GA";
                break;
            case 627:
                cc = "GH";
                break;
            case 629:
                cc = "GM";
                break;
            case 630:
                cc = "GW";
                break;
            case 631:
                cc = "GQ";
                break;
            case 632:
                cc = "GN";
                break;
            case 633:
                cc = "BF";
                break;
            case 634:
                cc = "KE";
                break;
            case 635:
                cc = "TF";
                break;
            // 636 and 637 both give "LR"; 674 and 677 below both give "TZ".
            case 636:
                cc = "LR";
                break;
            case 637:
                cc = "LR";
                break;
            case 642:
                cc = "LY";
                break;
            case 644:
                cc = "LS";
                break;
            case 645:
                cc = "MU";
                break;
            case 647:
                cc = "MG";
                break;
            case 649:
                cc = "ML";
                break;
            case 650:
                cc = "MZ";
                break;
            case 654:
                cc = "MR";
                break;
            case 655:
                cc = "MW";
                break;
            case 656:
                cc = "NE";
                break;
            case 657:
                cc = "NG";
                break;
            case 659:
                cc = "NA";
                break;
            case 660:
                cc = "RE";
                break;
            case 661:
                cc = "RW";
                break;
            case 662:
                cc = "SD";
                break;
            case 663:
                cc = "SN";
                break;
            case 664:
                cc = "SC";
                break;
            case 665:
                cc = "SH";
                break;
            case 666:
                cc = "SO";
                break;
            case 667:
                cc = "SL";
                break;
            case 668:
                cc = "ST";
                break;
            case 669:
                cc = "SZ";
                break;
            case 670:
                cc = "TD";
                break;
            case 671:
                cc = "TG";
                break;
            case 672:
                cc = "TN";
                break;
            case 674:
                cc = "TZ";
                break;
            case 675:
                cc = "UG";
                break;
            case 676:
                cc = "CD";
                break;
            case 677:
                cc = "TZ";
                break;
            case 678:
                cc = "ZM";
                break;
            case 679:
                cc = "ZW";
                break;
            // The 7xx block uses wider steps. After 701 and 710, the cases run from 720 to 775 in
            // steps of five, so any value between them, such as 702, 711 or 715, returns
            // "unknown".
            case 701:
                cc = "AR";
                break;
            case 710:
                cc = "BR";
                break;
            case 720:
                cc = "BO";
                break;
            case 725:
                cc = "CL";
                break;
            case 730:
                cc = "CO";
                break;
            case 735:
                cc = "EC";
                break;
            case 740:
                cc = "FK";
                break;
            case 745:
                cc = "GF";
                break;
            case 750:
                cc = "GY";
                break;
            case 755:
                cc = "PY";
                break;
            case 760:
                cc = "PE";
                break;
            case 765:
                cc = "SR";
                break;
            case 770:
                cc = "UY";
                break;
            case 775:
                cc = "VE";
                break;


        }

        // Returns the matched label or "unknown"; the result is never null.
        return cc;
    }

    // Extract MID value from MMSI
    private int extractMid(int mmsi) {
        // Fallback value; no case in lookupCountryCode matches 0.
        int mid = 0;
        // Only an MMSI of at least 100000000, i.e. nine or more digits, yields a MID; zero,
        // negatives and shorter values keep 0. For example, 235012345 gives "235", so 235 and then
        // "UK". An int above 999999999 has ten digits and its first three are still taken, so
        // 1234567890 gives 123, which has no case.
        if (mmsi > 99999999) {
            String midStr = Integer.toString(mmsi);
            // This local variable shadows the field countryCode; it holds the three leading digits
            // as text, not a country code.
            String countryCode = midStr.substring(0, 3);
            // This parse cannot fail, since its input is three decimal digits taken from a
            // positive int.
            mid = Integer.parseInt(countryCode);
        }
        return mid;
    }

    /**
     * Returns the label fixed at construction; see lookupCountryCode for the values that are names
     * rather than codes.
     */
    public String getCountryCode() {
        return countryCode;
    }
    /**
     * Returns the resource-style name built from the label, e.g. "ic_flag_fr" for MID 227.
     */
    public String getFlagIcon() {return flagIcon;}
}
