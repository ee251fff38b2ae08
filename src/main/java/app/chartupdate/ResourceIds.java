/*
 * Provides int constants that other code reads by name: first a block of fixed numeric literals
 * with a RES_ prefix, then a block of named fields, each copied from a field of R.string in the
 * imported R class. The class is final and declares only static fields, so callers read them
 * directly without an instance. Several names near the end point at the same R.string entry as an
 * earlier field, so those pairs always hold the same id.
 */
package app.chartupdate;

import com.seltefen.dkwregio_fm14.R;

public final class ResourceIds {
  /**
   * The literals from here through RES_7F0C0447 are written out by hand and not read from R, so
   * regenerating R leaves them unchanged. Nothing in this class ties them to the values R assigns.
   */
  public static final int RES_7F0C0072 = 2131492978;
  
  public static final int RES_7F0C00AE = 2131493038;
  
  public static final int RES_7F0C0188 = 2131493256;
  
  public static final int RES_7F0C01E7 = 2131493351;
  
  public static final int RES_7F0C0297 = 2131493527;
  
  public static final int RES_7F0C032F = 2131493679;
  
  public static final int RES_7F0C037E = 2131493758;
  
  public static final int RES_7F0C0449 = 2131493961;
  
  public static final int RES_7F0C0074 = 2131492980;
  
  public static final int RES_7F0C00AF = 2131493039;
  
  public static final int RES_7F0C0189 = 2131493257;
  
  public static final int RES_7F0C01F1 = 2131493361;
  
  public static final int RES_7F0C029C = 2131493532;
  
  public static final int RES_7F0C0331 = 2131493681;
  
  public static final int RES_7F0C037F = 2131493759;
  
  public static final int RES_7F0C044B = 2131493963;
  
  public static final int RES_7F0C0075 = 2131492981;
  
  public static final int RES_7F0C00B0 = 2131493040;
  
  public static final int RES_7F0C018A = 2131493258;
  
  public static final int RES_7F0C01F2 = 2131493362;
  
  public static final int RES_7F0C029D = 2131493533;
  
  public static final int RES_7F0C0332 = 2131493682;
  
  public static final int RES_7F0C0380 = 2131493760;
  
  public static final int RES_7F0C044C = 2131493964;
  
  public static final int RES_7F0C0076 = 2131492982;
  
  public static final int RES_7F0C00B1 = 2131493041;
  
  public static final int RES_7F0C018B = 2131493259;
  
  public static final int RES_7F0C01F4 = 2131493364;
  
  public static final int RES_7F0C02CC = 2131493580;
  
  public static final int RES_7F0C0333 = 2131493683;
  
  public static final int RES_7F0C0381 = 2131493761;
  
  public static final int RES_7F0C0454 = 2131493972;
  
  public static final int RES_7F0C0077 = 2131492983;
  
  public static final int RES_7F0C00B2 = 2131493042;
  
  public static final int RES_7F0C0193 = 2131493267;
  
  public static final int RES_7F0C01F5 = 2131493365;
  
  public static final int RES_7F0C02D2 = 2131493586;
  
  public static final int RES_7F0C0334 = 2131493684;
  
  public static final int RES_7F0C0382 = 2131493762;
  
  public static final int RES_7F0C0455 = 2131493973;
  
  public static final int RES_7F0C0078 = 2131492984;
  
  public static final int RES_7F0C00B4 = 2131493044;
  
  public static final int RES_7F0C0194 = 2131493268;
  
  public static final int RES_7F0C01F6 = 2131493366;
  
  public static final int RES_7F0C02D3 = 2131493587;
  
  public static final int RES_7F0C0335 = 2131493685;
  
  public static final int RES_7F0C038C = 2131493772;
  
  public static final int RES_7F0C0456 = 2131493974;
  
  public static final int RES_7F0C0079 = 2131492985;
  
  public static final int RES_7F0C00CB = 2131493067;
  
  public static final int RES_7F0C0195 = 2131493269;
  
  public static final int RES_7F0C01F7 = 2131493367;
  
  public static final int RES_7F0C02D6 = 2131493590;
  
  public static final int RES_7F0C0336 = 2131493686;
  
  public static final int RES_7F0C038D = 2131493773;
  
  public static final int RES_7F0C0457 = 2131493975;
  
  public static final int RES_7F0C007A = 2131492986;
  
  public static final int RES_7F0C00D3 = 2131493075;
  
  public static final int RES_7F0C0196 = 2131493270;
  
  public static final int RES_7F0C01FA = 2131493370;
  
  public static final int RES_7F0C02DA = 2131493594;
  
  public static final int RES_7F0C0337 = 2131493687;
  
  public static final int RES_7F0C038E = 2131493774;
  
  public static final int RES_7F0C0458 = 2131493976;
  
  public static final int RES_7F0C007B = 2131492987;
  
  public static final int RES_7F0C00D4 = 2131493076;
  
  public static final int RES_7F0C0197 = 2131493271;
  
  public static final int RES_7F0C01FB = 2131493371;
  
  public static final int RES_7F0C02DB = 2131493595;
  
  public static final int RES_7F0C0338 = 2131493688;
  
  public static final int RES_7F0C038F = 2131493775;
  
  public static final int RES_7F0C0459 = 2131493977;
  
  public static final int RES_7F0C007C = 2131492988;
  
  public static final int RES_7F0C00D7 = 2131493079;
  
  public static final int RES_7F0C0198 = 2131493272;
  
  public static final int RES_7F0C01FC = 2131493372;
  
  public static final int RES_7F0C02DF = 2131493599;
  
  public static final int RES_7F0C033C = 2131493692;
  
  public static final int RES_7F0C03AB = 2131493803;
  
  public static final int RES_7F0C045A = 2131493978;
  
  public static final int RES_7F0C007D = 2131492989;
  
  public static final int RES_7F0C00D8 = 2131493080;
  
  public static final int RES_7F0C0199 = 2131493273;
  
  public static final int RES_7F0C01FD = 2131493373;
  
  public static final int RES_7F0C02E0 = 2131493600;
  
  public static final int RES_7F0C033D = 2131493693;
  
  public static final int RES_7F0C03AC = 2131493804;
  
  public static final int RES_7F0C045B = 2131493979;
  
  public static final int RES_7F0C007E = 2131492990;
  
  public static final int RES_7F0C00D9 = 2131493081;
  
  public static final int RES_7F0C019A = 2131493274;
  
  public static final int RES_7F0C01FE = 2131493374;
  
  public static final int RES_7F0C02E1 = 2131493601;
  
  public static final int RES_7F0C033E = 2131493694;
  
  public static final int RES_7F0C03BC = 2131493820;
  
  public static final int RES_7F0C045C = 2131493980;
  
  public static final int RES_7F0C007F = 2131492991;
  
  public static final int RES_7F0C00DA = 2131493082;
  
  public static final int RES_7F0C019B = 2131493275;
  
  public static final int RES_7F0C01FF = 2131493375;
  
  public static final int RES_7F0C02E2 = 2131493602;
  
  public static final int RES_7F0C0343 = 2131493699;
  
  public static final int RES_7F0C03BD = 2131493821;
  
  public static final int RES_7F0C0460 = 2131493984;
  
  public static final int RES_7F0C0080 = 2131492992;
  
  public static final int RES_7F0C00DB = 2131493083;
  
  public static final int RES_7F0C019C = 2131493276;
  
  public static final int RES_7F0C0200 = 2131493376;
  
  public static final int RES_7F0C02E3 = 2131493603;
  
  public static final int RES_7F0C0344 = 2131493700;
  
  public static final int RES_7F0C03BF = 2131493823;
  
  public static final int RES_7F0C0461 = 2131493985;
  
  public static final int RES_7F0C0081 = 2131492993;
  
  public static final int RES_7F0C00DC = 2131493084;
  
  public static final int RES_7F0C019D = 2131493277;
  
  public static final int RES_7F0C0201 = 2131493377;
  
  public static final int RES_7F0C02E4 = 2131493604;
  
  public static final int RES_7F0C0347 = 2131493703;
  
  public static final int RES_7F0C03C2 = 2131493826;
  
  public static final int RES_7F0C0462 = 2131493986;
  
  public static final int RES_7F0C0082 = 2131492994;
  
  public static final int RES_7F0C00DD = 2131493085;
  
  public static final int RES_7F0C019E = 2131493278;
  
  public static final int RES_7F0C0202 = 2131493378;
  
  public static final int RES_7F0C02E5 = 2131493605;
  
  public static final int RES_7F0C0348 = 2131493704;
  
  public static final int RES_7F0C03C5 = 2131493829;
  
  public static final int RES_7F0C0463 = 2131493987;
  
  public static final int RES_7F0C0083 = 2131492995;
  
  public static final int RES_7F0C00DF = 2131493087;
  
  public static final int RES_7F0C019F = 2131493279;
  
  public static final int RES_7F0C0203 = 2131493379;
  
  public static final int RES_7F0C02E7 = 2131493607;
  
  public static final int RES_7F0C0349 = 2131493705;
  
  public static final int RES_7F0C03C6 = 2131493830;
  
  public static final int RES_7F0C0464 = 2131493988;
  
  public static final int RES_7F0C0084 = 2131492996;
  
  public static final int RES_7F0C00E4 = 2131493092;
  
  public static final int RES_7F0C01A0 = 2131493280;
  
  public static final int RES_7F0C0204 = 2131493380;
  
  public static final int RES_7F0C02E8 = 2131493608;
  
  public static final int RES_7F0C034A = 2131493706;
  
  public static final int RES_7F0C03C8 = 2131493832;
  
  public static final int RES_7F0C0465 = 2131493989;
  
  public static final int RES_7F0C0085 = 2131492997;
  
  public static final int RES_7F0C0101 = 2131493121;
  
  public static final int RES_7F0C01A1 = 2131493281;
  
  public static final int RES_7F0C0205 = 2131493381;
  
  public static final int RES_7F0C02E9 = 2131493609;
  
  public static final int RES_7F0C034C = 2131493708;
  
  public static final int RES_7F0C03C9 = 2131493833;
  
  public static final int RES_7F0C0466 = 2131493990;
  
  public static final int RES_7F0C0086 = 2131492998;
  
  public static final int RES_7F0C0103 = 2131493123;
  
  public static final int RES_7F0C01A2 = 2131493282;
  
  public static final int RES_7F0C0206 = 2131493382;
  
  public static final int RES_7F0C02EB = 2131493611;
  
  public static final int RES_7F0C034D = 2131493709;
  
  public static final int RES_7F0C03CC = 2131493836;
  
  public static final int RES_7F0C0467 = 2131493991;
  
  public static final int RES_7F0C0087 = 2131492999;
  
  public static final int RES_7F0C0104 = 2131493124;
  
  public static final int RES_7F0C01A3 = 2131493283;
  
  public static final int RES_7F0C0207 = 2131493383;
  
  public static final int RES_7F0C02EC = 2131493612;
  
  public static final int RES_7F0C034E = 2131493710;
  
  public static final int RES_7F0C03CE = 2131493838;
  
  public static final int RES_7F0C0088 = 2131493000;
  
  public static final int RES_7F0C0109 = 2131493129;
  
  public static final int RES_7F0C01A4 = 2131493284;
  
  public static final int RES_7F0C0208 = 2131493384;
  
  public static final int RES_7F0C02F8 = 2131493624;
  
  public static final int RES_7F0C034F = 2131493711;
  
  public static final int RES_7F0C03CF = 2131493839;
  
  public static final int RES_7F0C0089 = 2131493001;
  
  public static final int RES_7F0C010A = 2131493130;
  
  public static final int RES_7F0C01A5 = 2131493285;
  
  public static final int RES_7F0C0209 = 2131493385;
  
  public static final int RES_7F0C030C = 2131493644;
  
  public static final int RES_7F0C0350 = 2131493712;
  
  public static final int RES_7F0C03D0 = 2131493840;
  
  public static final int RES_7F0C008A = 2131493002;
  
  public static final int RES_7F0C010C = 2131493132;
  
  public static final int RES_7F0C01A6 = 2131493286;
  
  public static final int RES_7F0C020B = 2131493387;
  
  public static final int RES_7F0C030D = 2131493645;
  
  public static final int RES_7F0C0351 = 2131493713;
  
  public static final int RES_7F0C03D1 = 2131493841;
  
  public static final int RES_7F0C008B = 2131493003;
  
  public static final int RES_7F0C010D = 2131493133;
  
  public static final int RES_7F0C01A7 = 2131493287;
  
  public static final int RES_7F0C020C = 2131493388;
  
  public static final int RES_7F0C030E = 2131493646;
  
  public static final int RES_7F0C0352 = 2131493714;
  
  public static final int RES_7F0C03D2 = 2131493842;
  
  public static final int RES_7F0C008C = 2131493004;
  
  public static final int RES_7F0C010E = 2131493134;
  
  public static final int RES_7F0C01B0 = 2131493296;
  
  public static final int RES_7F0C020D = 2131493389;
  
  public static final int RES_7F0C030F = 2131493647;
  
  public static final int RES_7F0C0353 = 2131493715;
  
  public static final int RES_7F0C03D3 = 2131493843;
  
  /**
   * The literal block is not in numeric order: this value is far smaller than the ones just above
   * it. To see whether a value already has a name, search the whole block rather than the nearby
   * lines.
   */
  public static final int RES_7F0C0006 = 2131492870;
  
  public static final int RES_7F0C008D = 2131493005;
  
  public static final int RES_7F0C0110 = 2131493136;
  
  public static final int RES_7F0C01B9 = 2131493305;
  
  public static final int RES_7F0C020E = 2131493390;
  
  public static final int RES_7F0C0310 = 2131493648;
  
  public static final int RES_7F0C0354 = 2131493716;
  
  public static final int RES_7F0C03D6 = 2131493846;
  
  public static final int RES_7F0C000D = 2131492877;
  
  public static final int RES_7F0C0091 = 2131493009;
  
  public static final int RES_7F0C0111 = 2131493137;
  
  public static final int RES_7F0C01BA = 2131493306;
  
  public static final int RES_7F0C0210 = 2131493392;
  
  public static final int RES_7F0C0311 = 2131493649;
  
  public static final int RES_7F0C0355 = 2131493717;
  
  public static final int RES_7F0C03D8 = 2131493848;
  
  public static final int RES_7F0C001C = 2131492892;
  
  public static final int RES_7F0C0092 = 2131493010;
  
  public static final int RES_7F0C0112 = 2131493138;
  
  public static final int RES_7F0C01BE = 2131493310;
  
  public static final int RES_7F0C0211 = 2131493393;
  
  public static final int RES_7F0C0312 = 2131493650;
  
  public static final int RES_7F0C0356 = 2131493718;
  
  public static final int RES_7F0C03DA = 2131493850;
  
  public static final int RES_7F0C001D = 2131492893;
  
  public static final int RES_7F0C0093 = 2131493011;
  
  public static final int RES_7F0C0113 = 2131493139;
  
  public static final int RES_7F0C01BF = 2131493311;
  
  public static final int RES_7F0C0219 = 2131493401;
  
  public static final int RES_7F0C0313 = 2131493651;
  
  public static final int RES_7F0C0357 = 2131493719;
  
  public static final int RES_7F0C03FF = 2131493887;
  
  public static final int RES_7F0C001E = 2131492894;
  
  public static final int RES_7F0C0094 = 2131493012;
  
  public static final int RES_7F0C0114 = 2131493140;
  
  public static final int RES_7F0C01C0 = 2131493312;
  
  public static final int RES_7F0C021A = 2131493402;
  
  public static final int RES_7F0C0314 = 2131493652;
  
  public static final int RES_7F0C0358 = 2131493720;
  
  public static final int RES_7F0C0404 = 2131493892;
  
  public static final int RES_7F0C001F = 2131492895;
  
  public static final int RES_7F0C0098 = 2131493016;
  
  public static final int RES_7F0C0115 = 2131493141;
  
  public static final int RES_7F0C01C1 = 2131493313;
  
  public static final int RES_7F0C021B = 2131493403;
  
  public static final int RES_7F0C0315 = 2131493653;
  
  public static final int RES_7F0C0359 = 2131493721;
  
  public static final int RES_7F0C0406 = 2131493894;
  
  public static final int RES_7F0C0020 = 2131492896;
  
  public static final int RES_7F0C0099 = 2131493017;
  
  public static final int RES_7F0C0116 = 2131493142;
  
  public static final int RES_7F0C01C2 = 2131493314;
  
  public static final int RES_7F0C021F = 2131493407;
  
  public static final int RES_7F0C0316 = 2131493654;
  
  public static final int RES_7F0C035A = 2131493722;
  
  public static final int RES_7F0C0409 = 2131493897;
  
  public static final int RES_7F0C0027 = 2131492903;
  
  public static final int RES_7F0C009B = 2131493019;
  
  public static final int RES_7F0C0117 = 2131493143;
  
  public static final int RES_7F0C01C9 = 2131493321;
  
  public static final int RES_7F0C022A = 2131493418;
  
  public static final int RES_7F0C0318 = 2131493656;
  
  public static final int RES_7F0C035B = 2131493723;
  
  public static final int RES_7F0C040A = 2131493898;
  
  public static final int RES_7F0C002B = 2131492907;
  
  public static final int RES_7F0C009C = 2131493020;
  
  public static final int RES_7F0C011A = 2131493146;
  
  public static final int RES_7F0C01CD = 2131493325;
  
  public static final int RES_7F0C024C = 2131493452;
  
  public static final int RES_7F0C0319 = 2131493657;
  
  public static final int RES_7F0C035C = 2131493724;
  
  public static final int RES_7F0C0416 = 2131493910;
  
  public static final int RES_7F0C002C = 2131492908;
  
  public static final int RES_7F0C009D = 2131493021;
  
  public static final int RES_7F0C011B = 2131493147;
  
  public static final int RES_7F0C01CE = 2131493326;
  
  public static final int RES_7F0C024E = 2131493454;
  
  public static final int RES_7F0C031A = 2131493658;
  
  public static final int RES_7F0C035D = 2131493725;
  
  public static final int RES_7F0C0419 = 2131493913;
  
  public static final int RES_7F0C002D = 2131492909;
  
  public static final int RES_7F0C009E = 2131493022;
  
  public static final int RES_7F0C011C = 2131493148;
  
  public static final int RES_7F0C01CF = 2131493327;
  
  public static final int RES_7F0C0256 = 2131493462;
  
  public static final int RES_7F0C031B = 2131493659;
  
  public static final int RES_7F0C035E = 2131493726;
  
  public static final int RES_7F0C041F = 2131493919;
  
  public static final int RES_7F0C0031 = 2131492913;
  
  public static final int RES_7F0C009F = 2131493023;
  
  public static final int RES_7F0C0120 = 2131493152;
  
  public static final int RES_7F0C01D0 = 2131493328;
  
  public static final int RES_7F0C0258 = 2131493464;
  
  public static final int RES_7F0C031C = 2131493660;
  
  public static final int RES_7F0C035F = 2131493727;
  
  public static final int RES_7F0C0422 = 2131493922;
  
  public static final int RES_7F0C0034 = 2131492916;
  
  public static final int RES_7F0C00A0 = 2131493024;
  
  public static final int RES_7F0C0121 = 2131493153;
  
  public static final int RES_7F0C01D1 = 2131493329;
  
  public static final int RES_7F0C0259 = 2131493465;
  
  public static final int RES_7F0C031F = 2131493663;
  
  public static final int RES_7F0C0361 = 2131493729;
  
  public static final int RES_7F0C042C = 2131493932;
  
  public static final int RES_7F0C0035 = 2131492917;
  
  public static final int RES_7F0C00A1 = 2131493025;
  
  public static final int RES_7F0C0122 = 2131493154;
  
  public static final int RES_7F0C01D2 = 2131493330;
  
  public static final int RES_7F0C025A = 2131493466;
  
  public static final int RES_7F0C0320 = 2131493664;
  
  public static final int RES_7F0C0371 = 2131493745;
  
  public static final int RES_7F0C042D = 2131493933;
  
  public static final int RES_7F0C003A = 2131492922;
  
  public static final int RES_7F0C00A2 = 2131493026;
  
  public static final int RES_7F0C0123 = 2131493155;
  
  public static final int RES_7F0C01D3 = 2131493331;
  
  public static final int RES_7F0C025B = 2131493467;
  
  public static final int RES_7F0C0321 = 2131493665;
  
  public static final int RES_7F0C0372 = 2131493746;
  
  public static final int RES_7F0C042E = 2131493934;
  
  public static final int RES_7F0C003C = 2131492924;
  
  public static final int RES_7F0C00A3 = 2131493027;
  
  public static final int RES_7F0C0124 = 2131493156;
  
  public static final int RES_7F0C01D4 = 2131493332;
  
  public static final int RES_7F0C025D = 2131493469;
  
  public static final int RES_7F0C0322 = 2131493666;
  
  public static final int RES_7F0C0373 = 2131493747;
  
  public static final int RES_7F0C042F = 2131493935;
  
  public static final int RES_7F0C0040 = 2131492928;
  
  public static final int RES_7F0C00A4 = 2131493028;
  
  public static final int RES_7F0C0125 = 2131493157;
  
  public static final int RES_7F0C01D5 = 2131493333;
  
  public static final int RES_7F0C0287 = 2131493511;
  
  public static final int RES_7F0C0323 = 2131493667;
  
  public static final int RES_7F0C0374 = 2131493748;
  
  public static final int RES_7F0C0430 = 2131493936;
  
  public static final int RES_7F0C0041 = 2131492929;
  
  public static final int RES_7F0C00A5 = 2131493029;
  
  public static final int RES_7F0C0126 = 2131493158;
  
  public static final int RES_7F0C01D6 = 2131493334;
  
  public static final int RES_7F0C0288 = 2131493512;
  
  public static final int RES_7F0C0324 = 2131493668;
  
  public static final int RES_7F0C0375 = 2131493749;
  
  public static final int RES_7F0C0433 = 2131493939;
  
  public static final int RES_7F0C0043 = 2131492931;
  
  public static final int RES_7F0C00A6 = 2131493030;
  
  public static final int RES_7F0C0127 = 2131493159;
  
  public static final int RES_7F0C01D7 = 2131493335;
  
  public static final int RES_7F0C028E = 2131493518;
  
  public static final int RES_7F0C0325 = 2131493669;
  
  public static final int RES_7F0C0376 = 2131493750;
  
  public static final int RES_7F0C0434 = 2131493940;
  
  public static final int RES_7F0C0045 = 2131492933;
  
  public static final int RES_7F0C00A7 = 2131493031;
  
  public static final int RES_7F0C0128 = 2131493160;
  
  public static final int RES_7F0C01D8 = 2131493336;
  
  public static final int RES_7F0C028F = 2131493519;
  
  public static final int RES_7F0C0326 = 2131493670;
  
  public static final int RES_7F0C0377 = 2131493751;
  
  public static final int RES_7F0C0435 = 2131493941;
  
  public static final int RES_7F0C0046 = 2131492934;
  
  public static final int RES_7F0C00A8 = 2131493032;
  
  public static final int RES_7F0C0129 = 2131493161;
  
  public static final int RES_7F0C01DE = 2131493342;
  
  public static final int RES_7F0C0290 = 2131493520;
  
  public static final int RES_7F0C0327 = 2131493671;
  
  public static final int RES_7F0C0378 = 2131493752;
  
  public static final int RES_7F0C0438 = 2131493944;
  
  public static final int RES_7F0C0047 = 2131492935;
  
  public static final int RES_7F0C00A9 = 2131493033;
  
  public static final int RES_7F0C012A = 2131493162;
  
  public static final int RES_7F0C01E0 = 2131493344;
  
  public static final int RES_7F0C0291 = 2131493521;
  
  public static final int RES_7F0C0329 = 2131493673;
  
  public static final int RES_7F0C0379 = 2131493753;
  
  public static final int RES_7F0C043A = 2131493946;
  
  public static final int RES_7F0C0068 = 2131492968;
  
  public static final int RES_7F0C00AA = 2131493034;
  
  public static final int RES_7F0C017A = 2131493242;
  
  public static final int RES_7F0C01E2 = 2131493346;
  
  public static final int RES_7F0C0292 = 2131493522;
  
  public static final int RES_7F0C032B = 2131493675;
  
  public static final int RES_7F0C037A = 2131493754;
  
  public static final int RES_7F0C0443 = 2131493955;
  
  public static final int RES_7F0C006B = 2131492971;
  
  public static final int RES_7F0C00AB = 2131493035;
  
  public static final int RES_7F0C0184 = 2131493252;
  
  public static final int RES_7F0C01E4 = 2131493348;
  
  public static final int RES_7F0C0293 = 2131493523;
  
  public static final int RES_7F0C032C = 2131493676;
  
  public static final int RES_7F0C037B = 2131493755;
  
  public static final int RES_7F0C0444 = 2131493956;
  
  public static final int RES_7F0C006D = 2131492973;
  
  public static final int RES_7F0C00AC = 2131493036;
  
  public static final int RES_7F0C0186 = 2131493254;
  
  public static final int RES_7F0C01E5 = 2131493349;
  
  public static final int RES_7F0C0295 = 2131493525;
  
  public static final int RES_7F0C032D = 2131493677;
  
  public static final int RES_7F0C037C = 2131493756;
  
  public static final int RES_7F0C0445 = 2131493957;
  
  public static final int RES_7F0C0070 = 2131492976;
  
  public static final int RES_7F0C00AD = 2131493037;
  
  public static final int RES_7F0C0187 = 2131493255;
  
  public static final int RES_7F0C01E6 = 2131493350;
  
  public static final int RES_7F0C0296 = 2131493526;
  
  public static final int RES_7F0C032E = 2131493678;
  
  public static final int RES_7F0C037D = 2131493757;
  
  public static final int RES_7F0C0447 = 2131493959;

  /**
   * From here on each field copies an R.string field, so its value follows whatever the resource
   * compiler assigns and changes whenever R is regenerated. Renaming or deleting a referenced
   * string resource makes this class fail to compile.
   */
  public static final int chartName = R.string.chartName;
  public static final int producer = R.string.producer;
  public static final int scale = R.string.scale;
  public static final int series = R.string.series;
  public static final int region = R.string.region;
  public static final int area = R.string.area;
  public static final int copyright = R.string.copyright;
  public static final int dateUnknown = R.string.dateUnknown;
  public static final int editionDate = R.string.editionDate;
  public static final int updateDate = R.string.updateDate;
  public static final int updateInfo = R.string.updateInfo;
  public static final int remarks = R.string.remarks;
  public static final int label = R.string.label;
  public static final int labelDetail = R.string.labelDetail;
  public static final int labelNote = R.string.labelNote;
  public static final int source = R.string.source;
  public static final int notes = R.string.notes;
  public static final int statusEnabled = R.string.statusEnabled;
  public static final int statusDisabled = R.string.statusDisabled;
  public static final int userAccountRequiredDescription = R.string.userAccountRequiredDescription;
  public static final int connectSuccessTitle = R.string.connectSuccessTitle;
  public static final int connectErrorTitle = R.string.connectErrorTitle;
  public static final int connectSuccess = R.string.connectSuccess;
  public static final int connectFailed = R.string.connectFailed;
  public static final int connectServerStatus = R.string.connectServerStatus;
  public static final int connectAlreadyConnected = R.string.connectAlreadyConnected;
  public static final int connectRequestFailed = R.string.connectRequestFailed;
  public static final int connectDeviceActivated = R.string.connectDeviceActivated;
  public static final int connectCodeInUse = R.string.connectCodeInUse;
  public static final int connectLoginBlocked = R.string.connectLoginBlocked;
  public static final int connectAccountProblem = R.string.connectAccountProblem;
  public static final int connectRegistrationFailed = R.string.connectRegistrationFailed;
  public static final int connectUnknownError = R.string.connectUnknownError;
  public static final int registerSuccessTitle = R.string.registerSuccessTitle;
  public static final int registerFailedTitle = R.string.registerFailedTitle;
  public static final int registerSuccessMessage = R.string.registerSuccessMessage;
  public static final int errorEmailEmpty = R.string.errorEmailEmpty;
  public static final int errorEmailInvalid = R.string.errorEmailInvalid;
  public static final int errorEmailMismatch = R.string.errorEmailMismatch;
  public static final int errorPasswordEmpty = R.string.errorPasswordEmpty;
  public static final int errorPasswordTooShort = R.string.errorPasswordTooShort;
  public static final int errorPasswordMismatch = R.string.errorPasswordMismatch;
  public static final int registerErrorAccountExists = R.string.registerErrorAccountExists;
  public static final int registerErrorGeneral = R.string.registerErrorGeneral;
  /**
   * Like every field in this block, these hold an int resource id, not the URL text itself. The
   * text is only obtained by resolving the id against the app's resources at run time.
   */
  public static final int chartsAdUrl = R.string.chartsAdUrl;
  public static final int chartsBuyAdUrl = R.string.chartsBuyAdUrl;
  public static final int marineAdUrl = R.string.marineAdUrl;
  public static final int marineBuyAdUrl = R.string.marineBuyAdUrl;
  public static final int vendorAdUrl = R.string.vendorAdUrl;
  public static final int loadingTracks = R.string.loadingTracks;
  public static final int tracksLoaded = R.string.tracksLoaded;
  public static final int renameTitle = R.string.renameTitle;
  /**
   * cancel, CANCEL_BUTTON and buttonCancel read three separate R.string entries, so changing the
   * text behind one leaves the other two as they were.
   */
  public static final int cancel = R.string.cancel;
  public static final int deleteTitle = R.string.deleteTitle;
  public static final int deleteConfirmPrefix = R.string.deleteConfirmPrefix;
  public static final int deleteConfirmSuffix = R.string.deleteConfirmSuffix;
  public static final int exportGpxTitle = R.string.exportGpxTitle;
  public static final int exportGpxSubject = R.string.exportGpxSubject;
  public static final int exportTrackTitle = R.string.exportTrackTitle;
  public static final int exportTrackSubject = R.string.exportTrackSubject;
  public static final int notification_text = R.string.notification_text;
  public static final int depth_alarm = R.string.depth_alarm;
  public static final int waypoint_alarm_route = R.string.waypoint_alarm_route;
  public static final int waypoint_alarm = R.string.waypoint_alarm;
  public static final int no_gps_message = R.string.no_gps_message;
  public static final int connectionDeleted = R.string.connectionDeleted;
  public static final int connectionLabel = R.string.connectionLabel;
  public static final int connectionMenuTitle = R.string.connectionMenuTitle;
  public static final int edit = R.string.edit;
  public static final int close = R.string.close;
  public static final int delete = R.string.delete;
  /**
   * ok, okButton, OK_BUTTON and buttonOk each map to their own R.string entry, so there are four
   * OK texts to keep in step, not one shared text.
   */
  public static final int ok = R.string.ok;
  public static final int featureNotAvailableTitle = R.string.featureNotAvailableTitle;
  public static final int featureNotAvailableMessage = R.string.featureNotAvailableMessage;
  public static final int NO_CHARTS_MESSAGE = R.string.NO_CHARTS_MESSAGE;
  public static final int LABEL_UPDATED = R.string.LABEL_UPDATED;
  public static final int LABEL_NEVER = R.string.LABEL_NEVER;
  public static final int LABEL_ALL_CHARTS = R.string.LABEL_ALL_CHARTS;
  public static final int LABEL_NOAA_CHARTS = R.string.LABEL_NOAA_CHARTS;
  public static final int LABEL_SOURCE_SUMMARY = R.string.LABEL_SOURCE_SUMMARY;
  public static final int LABEL_SOURCE_DETAIL = R.string.LABEL_SOURCE_DETAIL;
  public static final int titleWaypointList = R.string.titleWaypointList;
  public static final int titleWaypointSelection = R.string.titleWaypointSelection;
  public static final int titleRouteSelection = R.string.titleRouteSelection;
  /**
   * unnamed_waypoint and unnamedWaypoint, further down, are distinct R.string entries despite the
   * near-identical names. The same holds for export_gpx_subject and exportGpxSubject.
   */
  public static final int unnamed_waypoint = R.string.unnamed_waypoint;
  public static final int no_waypoints = R.string.no_waypoints;
  public static final int export_gpx_subject = R.string.export_gpx_subject;
  public static final int export_gpx_chooser_title = R.string.export_gpx_chooser_title;
  public static final int active_route_title = R.string.active_route_title;
  public static final int active_route_message = R.string.active_route_message;
  /**
   * yes and no are separate from buttonYes and buttonNo further down, so each pair must be edited
   * on its own.
   */
  public static final int yes = R.string.yes;
  public static final int no = R.string.no;
  public static final int delete_waypoints_title = R.string.delete_waypoints_title;
  public static final int delete_waypoints_message = R.string.delete_waypoints_message;
  public static final int start_following_route = R.string.start_following_route;
  public static final int stop_following_route = R.string.stop_following_route;
  public static final int show_waypoint_details = R.string.show_waypoint_details;
  public static final int show_route_point_details = R.string.show_route_point_details;
  public static final int navigate_to_waypoint = R.string.navigate_to_waypoint;
  public static final int stop_navigation = R.string.stop_navigation;
  public static final int unnamedWaypoint = R.string.unnamedWaypoint;
  public static final int activateWaypoint = R.string.activateWaypoint;
  public static final int deactivateWaypoint = R.string.deactivateWaypoint;
  public static final int importFullNotice = R.string.importFullNotice;
  public static final int importLimitedNotice = R.string.importLimitedNotice;
  public static final int grbNotImportable = R.string.grbNotImportable;
  public static final int fileReadyHeader = R.string.fileReadyHeader;
  public static final int importQuestion = R.string.importQuestion;
  public static final int gpxFileHeader = R.string.gpxFileHeader;
  public static final int gpxEmpty = R.string.gpxEmpty;
  public static final int gpxContains = R.string.gpxContains;
  public static final int trackSingular = R.string.trackSingular;
  public static final int tracksPlural = R.string.tracksPlural;
  public static final int waypointSingular = R.string.waypointSingular;
  public static final int waypointsPlural = R.string.waypointsPlural;
  public static final int routeSingular = R.string.routeSingular;
  public static final int routesPlural = R.string.routesPlural;
  public static final int importSucceeded = R.string.importSucceeded;
  public static final int importFailed = R.string.importFailed;
  public static final int copyrightFormat = R.string.copyrightFormat;
  public static final int buildName = R.string.buildName;
  public static final int validUntilLabel = R.string.validUntilLabel;
  public static final int faqUrl = R.string.faqUrl;
  public static final int sector_ahead = R.string.sector_ahead;
  public static final int sector_astern = R.string.sector_astern;
  public static final int sector_port_beam = R.string.sector_port_beam;
  public static final int sector_port_bow = R.string.sector_port_bow;
  public static final int sector_port_quarter = R.string.sector_port_quarter;
  public static final int sector_starboard_beam = R.string.sector_starboard_beam;
  public static final int sector_starboard_bow = R.string.sector_starboard_bow;
  public static final int sector_starboard_quarter = R.string.sector_starboard_quarter;
  public static final int shipping_class_default = R.string.shipping_class_default;
  public static final int shipping_class_type2 = R.string.shipping_class_type2;
  public static final int shipping_class_unknown = R.string.shipping_class_unknown;
  public static final int vhf_direction_format = R.string.vhf_direction_format;
  public static final int barrier_floodgate = R.string.barrier_floodgate;
  public static final int barrier_storm_surge = R.string.barrier_storm_surge;
  public static final int barrier_weir = R.string.barrier_weir;
  public static final int bascule_bridge = R.string.bascule_bridge;
  public static final int bridge_type = R.string.bridge_type;
  public static final int chamber_length = R.string.chamber_length;
  public static final int chamber_level = R.string.chamber_level;
  public static final int chamber_max_level = R.string.chamber_max_level;
  public static final int chamber_min_level = R.string.chamber_min_level;
  public static final int chamber_name = R.string.chamber_name;
  public static final int chamber_usable_length = R.string.chamber_usable_length;
  public static final int chamber_water_level = R.string.chamber_water_level;
  public static final int clearance_height = R.string.clearance_height;
  public static final int clearance_height_closed = R.string.clearance_height_closed;
  public static final int clearance_height_open = R.string.clearance_height_open;
  public static final int date_range_to = R.string.date_range_to;
  public static final int double_bascule_bridge = R.string.double_bascule_bridge;
  public static final int double_draw_bridge = R.string.double_draw_bridge;
  public static final int double_rolling_bascule_bridge = R.string.double_rolling_bascule_bridge;
  public static final int double_swing_bridge = R.string.double_swing_bridge;
  public static final int draw_bridge = R.string.draw_bridge;
  public static final int fixed_span = R.string.fixed_span;
  public static final int level_boezem = R.string.level_boezem;
  public static final int level_canal = R.string.level_canal;
  public static final int level_hsw = R.string.level_hsw;
  public static final int level_lake = R.string.level_lake;
  public static final int level_mean_water = R.string.level_mean_water;
  public static final int level_nap = R.string.level_nap;
  public static final int level_other = R.string.level_other;
  public static final int level_polder = R.string.level_polder;
  public static final int level_water_at = R.string.level_water_at;
  public static final int level_weir = R.string.level_weir;
  public static final int lift_bridge = R.string.lift_bridge;
  public static final int lock_lift_height = R.string.lock_lift_height;
  public static final int lower_gate_depth = R.string.lower_gate_depth;
  public static final int manager_be_het_rijk = R.string.manager_be_het_rijk;
  public static final int manager_de_wasser_und_schifffahrtsamt = R.string.manager_de_wasser_und_schifffahrtsamt;
  public static final int manager_energy_transport = R.string.manager_energy_transport;
  public static final int manager_foreign_municipality = R.string.manager_foreign_municipality;
  public static final int manager_heemraadschap = R.string.manager_heemraadschap;
  public static final int manager_hoogheemraadschap = R.string.manager_hoogheemraadschap;
  public static final int manager_municipal_port_administration = R.string.manager_municipal_port_administration;
  public static final int manager_nl_dgsm = R.string.manager_nl_dgsm;
  public static final int manager_nl_ministry_of_agriculture = R.string.manager_nl_ministry_of_agriculture;
  public static final int manager_nl_ministry_of_defence = R.string.manager_nl_ministry_of_defence;
  public static final int manager_nl_municipality = R.string.manager_nl_municipality;
  public static final int manager_nl_ns = R.string.manager_nl_ns;
  public static final int manager_nl_rijkswaterstaat = R.string.manager_nl_rijkswaterstaat;
  public static final int manager_nl_rvob = R.string.manager_nl_rvob;
  public static final int manager_port_administration = R.string.manager_port_administration;
  public static final int manager_port_authority = R.string.manager_port_authority;
  public static final int manager_private = R.string.manager_private;
  public static final int manager_province = R.string.manager_province;
  public static final int manager_recreation = R.string.manager_recreation;
  public static final int manager_unknown = R.string.manager_unknown;
  public static final int manager_waterschap = R.string.manager_waterschap;
  public static final int other_bridge = R.string.other_bridge;
  public static final int pontoon_bridge = R.string.pontoon_bridge;
  public static final int pontoon_swing_bridge = R.string.pontoon_swing_bridge;
  public static final int retractable_bridge = R.string.retractable_bridge;
  public static final int rolling_bascule_bridge = R.string.rolling_bascule_bridge;
  public static final int schedule_closed = R.string.schedule_closed;
  public static final int side_gate_depth = R.string.side_gate_depth;
  public static final int strauss_bascule_bridge = R.string.strauss_bascule_bridge;
  public static final int structure_aqueduct = R.string.structure_aqueduct;
  public static final int structure_bridge = R.string.structure_bridge;
  public static final int structure_cable = R.string.structure_cable;
  public static final int structure_conveyer_belt = R.string.structure_conveyer_belt;
  public static final int structure_depth = R.string.structure_depth;
  public static final int structure_former = R.string.structure_former;
  public static final int structure_lock = R.string.structure_lock;
  public static final int structure_other = R.string.structure_other;
  public static final int structure_part_number = R.string.structure_part_number;
  public static final int structure_pipeline = R.string.structure_pipeline;
  public static final int structure_power_line = R.string.structure_power_line;
  public static final int structure_remark = R.string.structure_remark;
  public static final int structure_siphon = R.string.structure_siphon;
  public static final int structure_tunnel = R.string.structure_tunnel;
  public static final int structure_width = R.string.structure_width;
  public static final int swing_bridge = R.string.swing_bridge;
  public static final int time_slot_convoy = R.string.time_slot_convoy;
  public static final int time_slot_floodlighted = R.string.time_slot_floodlighted;
  public static final int trapdoor_bridge = R.string.trapdoor_bridge;
  public static final int upper_gate_depth = R.string.upper_gate_depth;
  public static final int weekdays_last_separator = R.string.weekdays_last_separator;
  public static final int weekdays_separator = R.string.weekdays_separator;
  public static final int loading = R.string.loading;
  public static final int loadingDone = R.string.loadingDone;
  public static final int loadFailed = R.string.loadFailed;
  public static final int notEnoughMemory = R.string.notEnoughMemory;
  public static final int bshModelName = R.string.bshModelName;
  public static final int harmonieModelName = R.string.harmonieModelName;
  public static final int noaaWeather = R.string.noaaWeather;
  public static final int noaaWaves = R.string.noaaWaves;
  public static final int ugribForecastName = R.string.ugribForecastName;
  public static final int waveForecastName = R.string.waveForecastName;
  public static final int yrnoNeName = R.string.yrnoNeName;
  public static final int yrnoCeName = R.string.yrnoCeName;
  public static final int loadingDetail = R.string.loadingDetail;
  public static final int progressItem = R.string.progressItem;
  public static final int ugribTitle = R.string.ugribTitle;
  public static final int noaaTitle = R.string.noaaTitle;
  public static final int yrnoNeTitle = R.string.yrnoNeTitle;
  public static final int yrnoCeTitle = R.string.yrnoCeTitle;
  public static final int bshTitle = R.string.bshTitle;
  public static final int bshExpTitle = R.string.bshExpTitle;
  public static final int nltidesTitle = R.string.nltidesTitle;
  public static final int kustfijnTitle = R.string.kustfijnTitle;
  public static final int kustfijnAstroTitle = R.string.kustfijnAstroTitle;
  public static final int harmonieTitle = R.string.harmonieTitle;
  public static final int rwsWavesTitle = R.string.rwsWavesTitle;
  public static final int settingsTitle = R.string.settingsTitle;
  public static final int updateTitle = R.string.updateTitle;
  public static final int noDataText = R.string.noDataText;
  public static final int dataFreshText = R.string.dataFreshText;
  public static final int dataOutdatedText = R.string.dataOutdatedText;
  public static final int areaCoveredText = R.string.areaCoveredText;
  public static final int areaNotCoveredText = R.string.areaNotCoveredText;
  public static final int downloadQuestion = R.string.downloadQuestion;
  public static final int positiveButtonText = R.string.positiveButtonText;
  public static final int negativeButtonText = R.string.negativeButtonText;
  public static final int noConnectionText = R.string.noConnectionText;
  public static final int downloadFailedText = R.string.downloadFailedText;
  public static final int dateRangeSeparator = R.string.dateRangeSeparator;
  public static final int nextUpdateLabel = R.string.nextUpdateLabel;
  public static final int dynamicsFirstOption = R.string.dynamicsFirstOption;
  public static final int dynamicsSecondOption = R.string.dynamicsSecondOption;
  public static final int dynamicsThirdOption = R.string.dynamicsThirdOption;
  public static final int okButton = R.string.okButton;
  public static final int selectRegionTitle = R.string.selectRegionTitle;
  public static final int regionNederland = R.string.regionNederland;
  public static final int regionWadden = R.string.regionWadden;
  public static final int regionZeeland = R.string.regionZeeland;
  public static final int regionIjsselmeer = R.string.regionIjsselmeer;
  public static final int regionMarkermeer = R.string.regionMarkermeer;
  public static final int regionIjmond = R.string.regionIjmond;
  public static final int regionZeedelta = R.string.regionZeedelta;
  public static final int regionZuno = R.string.regionZuno;
  public static final int meteogramTitle = R.string.meteogramTitle;
  public static final int fileTreeTitle = R.string.fileTreeTitle;
  public static final int parameterTreeTitle = R.string.parameterTreeTitle;
  public static final int importedFilesTitle = R.string.importedFilesTitle;
  public static final int STATION_FORMAT = R.string.STATION_FORMAT;
  public static final int plotSeries1 = R.string.plotSeries1;
  public static final int plotSeries2 = R.string.plotSeries2;
  public static final int plotSeries3 = R.string.plotSeries3;
  public static final int plotSeries4 = R.string.plotSeries4;
  public static final int plotSeries5 = R.string.plotSeries5;
  public static final int plotQuantity1 = R.string.plotQuantity1;
  public static final int plotQuantity2 = R.string.plotQuantity2;
  public static final int plotQuantity3 = R.string.plotQuantity3;
  public static final int plotQuantity4 = R.string.plotQuantity4;
  public static final int plotQuantity5 = R.string.plotQuantity5;
  public static final int plotVariant1 = R.string.plotVariant1;
  public static final int plotVariant2 = R.string.plotVariant2;
  /**
   * The next seven fields add no new resources. The first four reuse R.string.loading and the last
   * three reuse R.string.loadingDone, so they equal loading and loadingDone and resolve to the
   * same text.
   */
  public static final int loadingPrefix = R.string.loading;
  public static final int loadingLabel = R.string.loading;
  public static final int loadingFile = R.string.loading;
  public static final int progressTitle = R.string.loading;
  public static final int loadingFinished = R.string.loadingDone;
  public static final int loadedMessage = R.string.loadingDone;
  public static final int fileLoaded = R.string.loadingDone;
  /**
   * Upper-case copies of fileTreeTitle and parameterTreeTitle: each pair holds the same id.
   */
  public static final int FILE_TREE_TITLE = R.string.fileTreeTitle;
  public static final int PARAMETER_TREE_TITLE = R.string.parameterTreeTitle;
  /**
   * plotCategory1 to plotCategory6 reuse, in order, ugribTitle, noaaTitle, yrnoNeTitle,
   * yrnoCeTitle, bshTitle and bshExpTitle. nltidesTitle and the titles after it have no
   * plotCategory alias in this class.
   */
  public static final int plotCategory1 = R.string.ugribTitle;
  public static final int plotCategory2 = R.string.noaaTitle;
  public static final int plotCategory3 = R.string.yrnoNeTitle;
  public static final int plotCategory4 = R.string.yrnoCeTitle;
  public static final int plotCategory5 = R.string.bshTitle;
  public static final int plotCategory6 = R.string.bshExpTitle;
  /**
   * WIND_SPEED through TEMPERATURE map one to one onto plotSeries1 to plotSeries5. For example,
   * PRESSURE equals plotSeries3, so editing the plotSeries3 text also changes what PRESSURE shows.
   */
  public static final int WIND_SPEED = R.string.plotSeries1;
  public static final int WIND_DIRECTION = R.string.plotSeries2;
  public static final int PRESSURE = R.string.plotSeries3;
  public static final int PRECIPITATION = R.string.plotSeries4;
  public static final int TEMPERATURE = R.string.plotSeries5;
  /**
   * The four GROUP names reuse plotQuantity1 to plotQuantity4 in order. plotQuantity5 has no alias
   * here.
   */
  public static final int CURRENT_GROUP = R.string.plotQuantity1;
  public static final int WIND_GROUP = R.string.plotQuantity2;
  public static final int SECONDARY_GROUP = R.string.plotQuantity3;
  public static final int TERTIARY_GROUP = R.string.plotQuantity4;
  /**
   * CURRENT_SPEED and CURRENT_DIRECTION equal plotVariant1 and plotVariant2 respectively.
   */
  public static final int CURRENT_SPEED = R.string.plotVariant1;
  public static final int CURRENT_DIRECTION = R.string.plotVariant2;
  public static final int TITLE_GENERAL = R.string.TITLE_GENERAL;
  public static final int TITLE_OPTIONS = R.string.TITLE_OPTIONS;
  public static final int TITLE_HEADER = R.string.TITLE_HEADER;
  public static final int TITLE_HELP = R.string.TITLE_HELP;
  public static final int TITLE_ABOUT = R.string.TITLE_ABOUT;
  public static final int TITLE_ADVANCED = R.string.TITLE_ADVANCED;
  public static final int TITLE_FRAGMENT2 = R.string.TITLE_FRAGMENT2;
  public static final int TITLE_UNIT = R.string.TITLE_UNIT;
  public static final int TITLE_DETAIL = R.string.TITLE_DETAIL;
  public static final int SD_CARD_USE_MESSAGE = R.string.SD_CARD_USE_MESSAGE;
  public static final int SD_CARD_MOVE_MESSAGE = R.string.SD_CARD_MOVE_MESSAGE;
  public static final int OK_BUTTON = R.string.OK_BUTTON;
  public static final int CANCEL_BUTTON = R.string.CANCEL_BUTTON;
  public static final int STORAGE_INFO_INTERNAL = R.string.STORAGE_INFO_INTERNAL;
  public static final int STORAGE_INFO_SD = R.string.STORAGE_INFO_SD;
  public static final int SWITCH_TO_INTERNAL_STORAGE = R.string.SWITCH_TO_INTERNAL_STORAGE;
  public static final int SWITCH_TO_SD_CARD = R.string.SWITCH_TO_SD_CARD;
  public static final int circleDistanceLabelFormat = R.string.circleDistanceLabelFormat;
  public static final int aisFilterDistanceLabelFormat = R.string.aisFilterDistanceLabelFormat;
  public static final int lightenFactorFormat = R.string.lightenFactorFormat;
  public static final int tileCacheFormat = R.string.tileCacheFormat;
  public static final int invalidInputMessage = R.string.invalidInputMessage;
  public static final int windMeteoText = R.string.windMeteoText;
  public static final int routesTitle = R.string.routesTitle;
  public static final int noRoutes = R.string.noRoutes;
  public static final int unnamedRoute = R.string.unnamedRoute;
  public static final int copySuffix = R.string.copySuffix;
  public static final int deleteRouteTitle = R.string.deleteRouteTitle;
  public static final int deleteRouteMessage = R.string.deleteRouteMessage;
  public static final int shareGpxTitle = R.string.shareGpxTitle;
  public static final int shareGpxText = R.string.shareGpxText;
  public static final int editRouteTitle = R.string.editRouteTitle;
  public static final int planRoute = R.string.planRoute;
  public static final int stopRoute = R.string.stopRoute;
  public static final int startRecording = R.string.startRecording;
  public static final int stopRecording = R.string.stopRecording;
  public static final int route_points_title = R.string.route_points_title;
  public static final int unnamed_point = R.string.unnamed_point;
  public static final int point_params_title = R.string.point_params_title;
  public static final int filterTabTitle = R.string.filterTabTitle;
  public static final int listTabTitle = R.string.listTabTitle;
  public static final int updateTabTitle = R.string.updateTabTitle;
  public static final int linkUrl = R.string.linkUrl;
  public static final int sdCardInUse = R.string.sdCardInUse;
  public static final int sdCardNotInUse = R.string.sdCardNotInUse;
  public static final int invalidResponse = R.string.invalidResponse;
  public static final int noNewChartSets = R.string.noNewChartSets;
  public static final int noChartSets = R.string.noChartSets;
  public static final int selectChartSet = R.string.selectChartSet;
  public static final int chartsLabel = R.string.chartsLabel;
  public static final int noConnection = R.string.noConnection;
  public static final int loginRequired = R.string.loginRequired;
  public static final int deleteChartSetTitle = R.string.deleteChartSetTitle;
  public static final int deleteFilesQuestion = R.string.deleteFilesQuestion;
  public static final int deleteChartSetQuestion = R.string.deleteChartSetQuestion;
  public static final int statusTitle = R.string.statusTitle;
  /**
   * errorTitle here and error_title further down name different R.string entries.
   */
  public static final int errorTitle = R.string.errorTitle;
  /**
   * errorCode6, errorCode13 and errorCodeMinus7 are distinct R.string entries from error_code_6,
   * error_code_13 and error_code_minus_7 further down, even though the names match. Likewise
   * statusCode97 and error_code_97 are distinct.
   */
  public static final int errorCode6 = R.string.errorCode6;
  public static final int errorCode10 = R.string.errorCode10;
  public static final int errorCode12 = R.string.errorCode12;
  public static final int errorCode13 = R.string.errorCode13;
  public static final int errorCode14 = R.string.errorCode14;
  public static final int errorCode15 = R.string.errorCode15;
  public static final int errorCodeMinus7 = R.string.errorCodeMinus7;
  public static final int statusOk = R.string.statusOk;
  public static final int loginFailed = R.string.loginFailed;
  public static final int statusCode97 = R.string.statusCode97;
  /**
   * genericError, errorGeneral and general_error are three separate R.string entries, not aliases
   * of one another.
   */
  public static final int genericError = R.string.genericError;
  public static final int permissionTitle = R.string.permissionTitle;
  public static final int permissionMessage = R.string.permissionMessage;
  public static final int buttonOk = R.string.buttonOk;
  public static final int buttonCancel = R.string.buttonCancel;
  public static final int buttonYes = R.string.buttonYes;
  public static final int buttonNo = R.string.buttonNo;
  public static final int buttonUpgrade = R.string.buttonUpgrade;
  public static final int cancelTitle = R.string.cancelTitle;
  public static final int cancelMessage = R.string.cancelMessage;
  public static final int downloadConfirmTitle = R.string.downloadConfirmTitle;
  public static final int downloadNewMessage = R.string.downloadNewMessage;
  public static final int downloadPartialMessage = R.string.downloadPartialMessage;
  public static final int downloadUpdateMessage = R.string.downloadUpdateMessage;
  public static final int downloadNoSpaceMessage = R.string.downloadNoSpaceMessage;
  public static final int labelFile = R.string.labelFile;
  public static final int labelProgress = R.string.labelProgress;
  public static final int statusCancelled = R.string.statusCancelled;
  public static final int statusCompleted = R.string.statusCompleted;
  public static final int statusFinished = R.string.statusFinished;
  public static final int litePromptTitle = R.string.litePromptTitle;
  public static final int litePromptMessage = R.string.litePromptMessage;
  public static final int errorGeneral = R.string.errorGeneral;
  public static final int errorActivation = R.string.errorActivation;
  public static final int errorInvalidData = R.string.errorInvalidData;
  public static final int errorAccountCheck = R.string.errorAccountCheck;
  public static final int errorChartCheck = R.string.errorChartCheck;
  public static final int errorLogin = R.string.errorLogin;
  public static final int errorUserCancelled = R.string.errorUserCancelled;
  public static final int errorDeviceLimit = R.string.errorDeviceLimit;
  public static final int errorNoActivation = R.string.errorNoActivation;
  public static final int errorAuthentication = R.string.errorAuthentication;
  public static final int errorIo = R.string.errorIo;
  public static final int errorConnection = R.string.errorConnection;
  public static final int errorData = R.string.errorData;
  public static final int errorServer = R.string.errorServer;
  public static final int errorNoNetwork = R.string.errorNoNetwork;
  public static final int errorStorage = R.string.errorStorage;
  public static final int errorInvalidAccount = R.string.errorInvalidAccount;
  public static final int errorCheckFailed = R.string.errorCheckFailed;
  public static final int errorNoCodes = R.string.errorNoCodes;
  public static final int errorUseExisting = R.string.errorUseExisting;
  public static final int please_wait = R.string.please_wait;
  public static final int no_products = R.string.no_products;
  public static final int account_description = R.string.account_description;
  public static final int account_invalid = R.string.account_invalid;
  public static final int credentials_incomplete = R.string.credentials_incomplete;
  public static final int activation_title = R.string.activation_title;
  public static final int option_activated = R.string.option_activated;
  public static final int feature_activated = R.string.feature_activated;
  public static final int license_title = R.string.license_title;
  public static final int license_activated = R.string.license_activated;
  public static final int license_check_failed = R.string.license_check_failed;
  public static final int enter_license_title = R.string.enter_license_title;
  public static final int enter_license_description = R.string.enter_license_description;
  public static final int enter_license_button = R.string.enter_license_button;
  public static final int buy = R.string.buy;
  public static final int subscribe = R.string.subscribe;
  public static final int purchased = R.string.purchased;
  public static final int manage_subscription = R.string.manage_subscription;
  public static final int subscription_info = R.string.subscription_info;
  public static final int buy_options_title = R.string.buy_options_title;
  public static final int buy_options_message = R.string.buy_options_message;
  public static final int error_title = R.string.error_title;
  public static final int purchase_error = R.string.purchase_error;
  public static final int purchase_error_code = R.string.purchase_error_code;
  public static final int purchase_canceled = R.string.purchase_canceled;
  public static final int billing_unavailable = R.string.billing_unavailable;
  public static final int item_unavailable = R.string.item_unavailable;
  public static final int item_already_owned = R.string.item_already_owned;
  public static final int item_not_owned = R.string.item_not_owned;
  public static final int communication_error = R.string.communication_error;
  public static final int general_error = R.string.general_error;
  public static final int error_code_6 = R.string.error_code_6;
  public static final int error_code_13 = R.string.error_code_13;
  public static final int error_code_97 = R.string.error_code_97;
  public static final int error_code_minus_7 = R.string.error_code_minus_7;
}
