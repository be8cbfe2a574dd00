/*
 * Gathers the package's shared fixed values in one holder class: log file and directory names,
 * four numeric URL result codes, preference file and key names, three state words, dotted key
 * strings for stored metrics, package-prefixed names for results, alarms and callbacks, and a map
 * of notice text keyed by language and region. There are no methods, so nothing has to be called
 * in order. The static initializer fills the map once, when the class is first initialized. Most
 * fields are static final String literals, which the compiler copies into every class that reads
 * them.
 */
package com.hp.metrics.tito;

import java.util.HashMap;

/**
 * Declared final and with no instance fields, so it is only a namespace. The implicit constructor
 * still exists, so it can be instantiated. Because no subclass can exist, each protected member
 * here is reachable only from classes in this package.
 */
public final class TitoStatics {
    /**
     * Not final, so this is not a compile-time constant: every reader fetches the field at run
     * time and sees any reassignment. It is also the only public field besides userMetricNotice
     * and StandardGuidForSessions.
     */
    public static String TitoLibraryVersion = "TD.3.5";
    /**
     * TitoWriteLogAsyncTask passes this as the tag to Log.e. As a final String literal, its value
     * is inlined into the classes that use it, so changing it takes effect only after those
     * classes are recompiled.
     */
    protected static final String METRICS_TITO_TAG = "TITO";
    protected static final String METRICS_LOG_FILE = "titodroid.log";
    /**
     * The directory value starts with a slash and has no trailing slash, while the file name below
     * has neither, so whoever joins them must supply the separator between them.
     */
    protected static final String METRICS_LOG_DIR = "/metrics";
    protected static final String HPMETRICS_FILE = "hpmetrics.ini";


    /**
     * In these four codes the sign says whether the request failed (negative) or succeeded
     * (positive), and the magnitude says whether work goes on (1) or is done (2). For example, -2
     * is URL_ERR_FINISHED and 1 is URL_OK_CONTINUING, so "value < 0" tests for an error and
     * "Math.abs(value) == 2" tests for the end.
     */
    protected static final int URL_ERR_CONINUING = -1;
    protected static final int URL_ERR_FINISHED  = -2;
    protected static final int URL_OK_CONTINUING =  1;
    protected static final int URL_OK_FINISHED   =  2;

    /**
     * These three names are distinct strings, so values stored under one of them can never
     * overwrite values stored under another.
     */
    protected static final String APPLPREF_KEY = "TitoDroidStatePrefs";
    protected static final String TITOPREF_FILE = "TitoPrefHash";
    protected static final String BATCHBEACONS_KEY = "TitoDroidBatchBeacons";

    /**
     * These are lowercase words. A string read back from storage is a different object from these
     * interned literals, so only equals() reliably matches it against them.
     */
    protected static final String RUNNING ="running";
    protected static final String TERMINATED = "terminated";
    protected static final String HIBERNATING = "hibernating";

    /**
     * Every key from here through TypeAppMajorItemCount, apart from TypeGroupCodeForSessionEvent
     * and the two GUID strings, shares one dotted prefix, and the part after the prefix differs
     * for each key, so no two of them can address the same stored entry. Lookups are
     * case-sensitive, so each key must be used exactly as spelled.
     */
    protected static final String TypeMetricsFirstDate= "hp.metrics.firstTimeStartLong";
    protected static final String TypeMetricsFirstDateYMD= "hp.metrics.firstTimeStartYMD";
    protected static final String TypeMetricsWakeupDate = "hp.metrics.wakeupDate";
    protected static final String TypeMetricsFirstVersion = "hp.metrics.firstVersion";
    protected static final String TypeMetricsLatestVersion = "hp.metrics.latestVersion";
    protected static final String TypeMetricsInstanceGUID = "hp.metrics.instanceGUID";

    protected static final String TypeMetricsState= "hp.metrics.state";
    protected static final String TypeMetric404SeqCounter = "hp.metrics.404count";
    /**
     * This key spells its unit suffix "MSecs", while TypeCurrentSessElapsedMsecs and the others
     * use "Msecs". Because keys match exactly, the capitalisation is part of the key.
     */
    protected static final String TypeMetricsLastAppReportMsecs ="hp.metrics.lastAppReportMSecs";
    protected static final String TypeMetricsMaxSessionPauseIntervalMins ="hp.metrics.maxSessionPauseIntervalMins";
    protected static final String TypeAppServiceGUID = "hp.metrics.appServiceGUID";
    protected static final String TypeMetricsFirstQtr = "hp.metrics.firstStartQtr";
    protected static final String TypeTotalSessElapsedSecs = "hp.metrics.totalSessElapsedSecs";
    protected static final String TypeCurrentSessElapsedMsecs = "hp.metrics.currentSessElapsedMsecs";
    protected static final String TypeDateTimeCurrentSessResumedMsecs = "hp.metrics.currentSessDateTimeMsecs";
    /**
     * The constant's name and its string value differ in wording. Stored data is addressed by the
     * value, so renaming the constant leaves existing entries readable, but editing the value does
     * not.
     */
    protected static final String TypeDateTimeLastPauseInMsecs = "hp.metrics.lastAppDateTimeInMsecs";
    protected static final String TypeMetricsImpressionsURL = "hp.metrics.impressionsURL";
    protected static final String TypeMetricsAppStatURL = "hp.metrics.appStatURL";
    /**
     * Unlike its neighbours, this value has no dotted prefix. It is a plain word, not a namespaced
     * key.
     */
    protected static final String TypeGroupCodeForSessionEvent = "AppSession";
    /**
     * This is public, while the version-event string below is protected. Both are fixed literals,
     * so the same value is used on every install rather than being generated.
     */
    public static final String StandardGuidForSessions = "tito-session-event";
    protected static final String StandardGuidForVersionUpdates = "tito-version-event";
    protected static final String TypeImpressionDict= "hp.metrics.impressionsDict";
    protected static final String TypeAppOptInStatus ="hp.metrics.appOptInStatus";
    protected static final String TypeBatteryExists = "hp.metrics.batteryExists";
    protected static final String TypeInternalOpsCounter = "hp.metrics.internalOpsCounter";
    protected static final String TypeExternalOpsCounter = "hp.metrics.externalOpsCounter";
    protected static final String TypeAppSessionCounter = "hp.metrics.sessionCounter";
    protected static final String TypeAppStartCounter = "hp.metrics.startCounter";
    protected static final String TypeProductNumberFull = "hp.metrics.productNumberFull";
    protected static final String TypeModelNumber = "hp.metrics.modelNumber";
    protected static final String TypeCaughtExceptionCount = "hp.metrics.exceptionsCount";
    protected static final String TypeAppMajorItemCount = "hp.metrics.majorItemCount";

    /**
     * These names all begin with the package name followed by a dot, so they stay separate from
     * strings built the same way under another prefix.
     */
    protected static final String FAILED_BEACON_LIST = "com.hp.metrics.tito.FAILEDBEACONLIST";
    protected static final String BEACON_SEND_ORDER_LIST = "com.hp.metrics.tito.BEACONSENDORDERLIST";
    /**
     * This is the only name here with an extra segment between the package prefix and the final
     * word.
     */
    protected static final String SEND_BEACON_RESULTS_ACTION ="com.hp.metrics.tito.broadcast.SENDBEACONRESULTS";
    protected static final String LAST_SENT_URL ="com.hp.metrics.tito.LAST_SENT_URL";
    protected static final String ALARM_FOR_SENDING= "com.hp.metrics.tito.ALARM_FOR_SENDING";
    /**
     * SOME_PROBLEM and NO_PROBLEM differ only in their last word. Comparing them with equals()
     * tells the two outcomes apart.
     */
    protected static final String SOME_PROBLEM = "com.hp.metrics.tito.SOME_PROBLEM";
    protected static final String NO_PROBLEM = "com.hp.metrics.tito.NO_PROBLEM";
    protected static final String MESSENGER_CALLBACK = "com.hp.metrics.tito.MESSENGERCALLBACK";
    protected static final String ALL_GOOD_URLS = "com.hp.metrics.tito.ALL_GOOD_URLS";
    /**
     * ENABLEMETRICS and DISABLEMETRICS are neither final nor constant, so, as with
     * TitoLibraryVersion, readers see their current value at run time.
     */
    protected static String ENABLEMETRICS = "EnabledMetrics";
    protected static String DISABLEMETRICS = "DisabledMetrics";
        /**
         * The initial capacity of 55 is rounded up to a 64-slot table. With the default load
         * factor of 0.75, the resize threshold is 48, so the 46 entries added below fit without a
         * rehash. The field is public, static and not final.
         */
        public static HashMap<String,String> userMetricNotice = new HashMap<String,String>(55);
        static {
            // Keys are lowercase language and region pairs joined by an underscore, and each key
            // is distinct. Lookup is exact: Locale.toString() for US English gives "en_US", which
            // get() would not find here unless it were lowercased and remapped first.
            userMetricNotice.put("en_ww", "Anonymous statistical information is collected by HP to enhance application functionality and performance." );
            // Unicode escapes like these are replaced with the characters they stand for before
            // the source is parsed, so the stored value holds the characters themselves, not
            // backslash text.
            userMetricNotice.put("ar_ww","\u062a\u062c\u0645\u0639 HP\u200f \u0645\u0639\u0644\u0648\u0645\u0627\u062a \u0625\u062d\u0635\u0627\u0626\u064a\u0629 \u0645\u062c\u0647\u0648\u0644\u0629 \u0627\u0644\u0647\u0648\u064a\u0629 \u0644\u062a\u062d\u0633\u064a\u0646 \u0623\u062f\u0627\u0621 \u0648\u0648\u0638\u0627\u0626\u0641\u064a\u0629 \u0627\u0644\u062a\u0637\u0628\u064a\u0642." );
            userMetricNotice.put("bg_ww","HP \u0441\u044a\u0431\u0438\u0440\u0430 \u0430\u043d\u043e\u043d\u0438\u043c\u043d\u0430 \u0441\u0442\u0430\u0442\u0438\u0441\u0442\u0438\u0447\u0435\u0441\u043a\u0430 \u0438\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f, \u0437\u0430 \u0434\u0430 \u043f\u043e\u0434\u043e\u0431\u0440\u0438 \u0444\u0443\u043d\u043a\u0446\u0438\u043e\u043d\u0430\u043b\u043d\u043e\u0441\u0442\u0442\u0430 \u0438 \u043f\u0440\u043e\u0438\u0437\u0432\u043e\u0434\u0438\u0442\u0435\u043b\u043d\u043e\u0441\u0442\u0442\u0430 \u043d\u0430 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435\u0442\u043e.");
            userMetricNotice.put("ca_ww","HP recopila la informaci\u00f3 an\u00f2nima de les estad\u00edstiques per millorar el rendiment i la funcionalitat de les aplicacions.");
            userMetricNotice.put("cs_ww","Spole\u010dnost HP shroma\u017e\u010fuje anonymn\u00ed statistick\u00e9 informace, aby mohla vylep\u0161ovat funkce a v\u00fdkon aplikac\u00ed.");
            userMetricNotice.put("da_ww","HP indsamler anonyme statistiske oplysninger for at kunne forbedre programmers funktioner og ydeevne.");
            userMetricNotice.put("de_ww","HP sammelt anonyme statistische Daten, um die Funktionalit\u00e4t und Leistungsf\u00e4higkeit von Anwendungen zu verbessern.");
            userMetricNotice.put("el_ww","\u0397 HP \u03c3\u03c5\u03bb\u03bb\u03ad\u03b3\u03b5\u03b9 \u03b1\u03bd\u03ce\u03bd\u03c5\u03bc\u03b5\u03c2 \u03c3\u03c4\u03b1\u03c4\u03b9\u03c3\u03c4\u03b9\u03ba\u03ad\u03c2 \u03c0\u03bb\u03b7\u03c1\u03bf\u03c6\u03bf\u03c1\u03af\u03b5\u03c2 \u03c0\u03c1\u03bf\u03ba\u03b5\u03b9\u03bc\u03ad\u03bd\u03bf\u03c5 \u03bd\u03b1 \u03b2\u03b5\u03bb\u03c4\u03b9\u03ce\u03c3\u03b5\u03b9 \u03c4\u03b9\u03c2 \u03bb\u03b5\u03b9\u03c4\u03bf\u03c5\u03c1\u03b3\u03af\u03b5\u03c2 \u03ba\u03b1\u03b9 \u03c4\u03b7\u03bd \u03b1\u03c0\u03cc\u03b4\u03bf\u03c3\u03b7 \u03c4\u03b7\u03c2 \u03b5\u03c6\u03b1\u03c1\u03bc\u03bf\u03b3\u03ae\u03c2.");
            // Its text is identical to en_ww. The es_es/es_ww, fr_ca/fr_ww and zh_ww/zh_cn pairs
            // likewise hold identical text, so a change to one entry of a pair has to be repeated
            // in the other.
            userMetricNotice.put("en_gb","Anonymous statistical information is collected by HP to enhance application functionality and performance." );
            userMetricNotice.put("es_es","La informaci\u00f3n estad\u00edstica an\u00f3nima es recopilada por HP para mejorar la funcionalidad y el rendimiento de la aplicaci\u00f3n.");
            userMetricNotice.put("es_ww","La informaci\u00f3n estad\u00edstica an\u00f3nima es recopilada por HP para mejorar la funcionalidad y el rendimiento de la aplicaci\u00f3n.");
            userMetricNotice.put("es_mx","HP obtiene informaci\u00f3n estad\u00edstica an\u00f3nima para mejorar el rendimiento y la funcionalidad de la aplicaci\u00f3n.");
            userMetricNotice.put("et_ww","HP kogub anon\u00fc\u00fcmset statistilist teavet, et t\u00e4iustada rakenduste toimet ja j\u00f5udlust.");
            userMetricNotice.put("eu_ww","HP-k estatistika-informazio anonimoa bilduko du, aplikazioaren funtzionalitatea eta errendimendua hobetzeko.");
            userMetricNotice.put("fi_ww","HP ker\u00e4\u00e4 nimett\u00f6mi\u00e4 tilastotietoja parantaakseen sovelluksen toimintoja ja suorituskyky\u00e4.");
            userMetricNotice.put("fr_ca","Des informations statistiques anonymes sont recueillies par HP dans le but d'am\u00e9liorer les fonctionnalit\u00e9s et les performances de ses applications.");
            userMetricNotice.put("fr_ww","Des informations statistiques anonymes sont recueillies par HP dans le but d'am\u00e9liorer les fonctionnalit\u00e9s et les performances de ses applications.");
            userMetricNotice.put("gl_ww","HP recolle informaci\u00f3n estat\u00edstica an\u00f3nima para mellorar a funcionalidade e o rendemento das aplicaci\u00f3ns.");
            userMetricNotice.put("he_ww","HP \u05d0\u05d5\u05e1\u05e4\u05ea \u05e0\u05ea\u05d5\u05e0\u05d9\u05dd \u05e1\u05d8\u05d8\u05d9\u05e1\u05d8\u05d9\u05d9\u05dd \u05d0\u05e0\u05d5\u05e0\u05d9\u05de\u05d9\u05d9\u05dd \u05db\u05d3\u05d9 \u05dc\u05e9\u05e4\u05e8 \u05d0\u05ea \u05d4\u05e4\u05d5\u05e0\u05e7\u05e6\u05d9\u05d5\u05e0\u05dc\u05d9\u05d5\u05ea \u05d5\u05d0\u05ea \u05d4\u05d1\u05d9\u05e6\u05d5\u05e2\u05d9\u05dd \u05e9\u05dc \u05d4\u05d9\u05d9\u05e9\u05d5\u05de\u05d9\u05dd.");
            userMetricNotice.put("hr_ww","HP prikuplja anonimne statisti\u010dke podatke radi pobolj\u0161anja funkcija i performansi prvog pokretanja.");
            userMetricNotice.put("hu_ww","A HP n\u00e9vtelen statisztikai adatokat gy\u0171jt az alkalmaz\u00e1sok funkci\u00f3inak \u00e9s teljes\u00edtm\u00e9ny\u00e9nek jav\u00edt\u00e1sa c\u00e9lj\u00e1b\u00f3l.");
            userMetricNotice.put("it_ww","Informazioni statistiche anonime sono raccolte da HP per migliorare la funzionalit\u00e0 e le prestazioni dell'applicazione.");
            userMetricNotice.put("ja_ww","\u30a2\u30d7\u30ea\u30b1\u30fc\u30b7\u30e7\u30f3\u6a5f\u80fd\u304a\u3088\u3073\u30d1\u30d5\u30a9\u30fc\u30de\u30f3\u30b9\u3092\u62e1\u5f35\u3059\u308b\u305f\u3081\u306b\u533f\u540d\u306e\u7d71\u8a08\u60c5\u5831\u304cHP\u306b\u3088\u308a\u53ce\u96c6\u3055\u308c\u307e\u3059\u3002" );
            userMetricNotice.put("ko_ww","\uc751\uc6a9 \ud504\ub85c\uadf8\ub7a8 \uae30\ub2a5 \ubc0f \uc131\ub2a5\uc744 \uac1c\uc120\ud558\uae30 \uc704\ud574 HP\uc5d0\uc11c \uc775\uba85 \ud1b5\uacc4 \uc815\ubcf4\ub97c \uc218\uc9d1\ud569\ub2c8\ub2e4.");
            userMetricNotice.put("lt_ww","Siekdama pagerinti program\u0173 funkcionalum\u0105 ir veikim\u0105, HP renka anonimin\u0119 statistin\u0119 informacij\u0105.");
            userMetricNotice.put("lv_ww","HP apkopo anon\u012bmu statistikas inform\u0101ciju, lai uzlabotu lietojumprogrammas darb\u012bbu un veiktsp\u0113ju.");
            userMetricNotice.put("nl_ww","HP verzamelt anonieme statistische informatie om de functionaliteit en de prestaties van applicaties te verbeteren.");
            userMetricNotice.put("no_ww","Anonym statistisk informasjon samles inn av HP for \u00e5 forbedre den programfunksjonaliteten og -ytelsen.");
            userMetricNotice.put("pl_ww","Firma HP zbiera anonimowe informacje statystyczne, aby ulepsza\u0107 wydajno\u015b\u0107 i funkcje aplikacji.");
            userMetricNotice.put("pt_ww","Informa\u00e7\u00f5es estat\u00edsticas an\u00f3nimas s\u00e3o recolhidas pela HP para melhorar a funcionalidade e o desempenho da aplica\u00e7\u00e3o.");
            userMetricNotice.put("pt_br","S\u00e3o coletadas informa\u00e7\u00f5es estat\u00edsticas an\u00f4nimas pela HP para melhorar a funcionalidade e o desempenho do aplicativo.");
            userMetricNotice.put("ro_ww","Pentru a \u00eembun\u0103t\u0103\u0163i func\u0163ionalitatea \u015fi performan\u0163ele aplica\u0163iei, HP colecteaz\u0103 informa\u0163ii statistice anonime.");
            userMetricNotice.put("ru_ww","\u041a\u043e\u043c\u043f\u0430\u043d\u0438\u044f HP \u0441\u043e\u0431\u0438\u0440\u0430\u0435\u0442 \u0430\u043d\u043e\u043d\u0438\u043c\u043d\u044b\u0435 \u0441\u0442\u0430\u0442\u0438\u0441\u0442\u0438\u0447\u0435\u0441\u043a\u0438\u0435 \u0434\u0430\u043d\u043d\u044b\u0435 \u0434\u043b\u044f \u0440\u0430\u0441\u0448\u0438\u0440\u0435\u043d\u0438\u044f \u0444\u0443\u043d\u043a\u0446\u0438\u043e\u043d\u0430\u043b\u044c\u043d\u044b\u0445 \u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e\u0441\u0442\u0435\u0439 \u0438 \u043f\u0440\u043e\u0438\u0437\u0432\u043e\u0434\u0438\u0442\u0435\u043b\u044c\u043d\u043e\u0441\u0442\u0438 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f.");
            userMetricNotice.put("sk_ww","Spolo\u010dnos\u0165 HP zhroma\u017e\u010fuje anonymn\u00e9 \u0161tatistick\u00e9 inform\u00e1cie na vylep\u0161enie funkci\u00ed a zv\u00fd\u0161enie v\u00fdkonu aplik\u00e1cie.");
            userMetricNotice.put("sl_ww","HP s pomo\u010djo zbranih anonimnih statisti\u010dnih podatkov izbolj\u0161uje funkcionalnost in delovanje programov.");
            userMetricNotice.put("sr_ww","HP prikuplja anonimne statisti\u010dke informacije da bi se pobolj\u0161ala funkcionalnost i performanse aplikacija.");
            userMetricNotice.put("sv_ww","Anonym statistisk information insamlas av HP i syfte att f\u00f6rb\u00e4ttra programfunktioner och kapacitet.");
            userMetricNotice.put("th_ww","HP \u0e40\u0e01\u0e47\u0e1a\u0e23\u0e27\u0e1a\u0e23\u0e27\u0e21\u0e02\u0e49\u0e2d\u0e21\u0e39\u0e25\u0e17\u0e32\u0e07\u0e2a\u0e16\u0e34\u0e15\u0e34\u0e41\u0e1a\u0e1a\u0e44\u0e21\u0e48\u0e23\u0e30\u0e1a\u0e38\u0e0a\u0e37\u0e48\u0e2d\u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e1b\u0e23\u0e31\u0e1a\u0e1b\u0e23\u0e38\u0e07\u0e1f\u0e31\u0e07\u0e01\u0e4c\u0e0a\u0e31\u0e19\u0e01\u0e32\u0e23\u0e17\u0e33\u0e07\u0e32\u0e19\u0e41\u0e25\u0e30\u0e1b\u0e23\u0e30\u0e2a\u0e34\u0e17\u0e18\u0e34\u0e20\u0e32\u0e1e\u0e02\u0e2d\u0e07\u0e41\u0e2d\u0e1b\u0e1e\u0e25\u0e34\u0e40\u0e04\u0e0a\u0e31\u0e19");
            userMetricNotice.put("tr_ww","HP, uygulama i\u015flevselli\u011fini ve performans\u0131n\u0131 geli\u015ftirmek amac\u0131yla kimlik belirtmeden istatistiksel bilgiler toplamaktad\u0131r.");
            userMetricNotice.put("uk_ww","\u041a\u043e\u043c\u043f\u0430\u043d\u0456\u044f HP \u0437\u0431\u0438\u0440\u0430\u0454 \u0430\u043d\u043e\u043d\u0456\u043c\u043d\u0456 \u0441\u0442\u0430\u0442\u0438\u0441\u0442\u0438\u0447\u043d\u0456 \u0432\u0456\u0434\u043e\u043c\u043e\u0441\u0442\u0456 \u0434\u043b\u044f \u0440\u043e\u0437\u0448\u0438\u0440\u0435\u043d\u043d\u044f \u0444\u0443\u043d\u043a\u0446\u0456\u043e\u043d\u0430\u043b\u044c\u043d\u043e\u0441\u0442\u0456 \u0442\u0430 \u043f\u0440\u043e\u0434\u0443\u043a\u0442\u0438\u0432\u043d\u043e\u0441\u0442\u0456 \u0437\u0430\u0441\u0442\u043e\u0441\u0443\u043d\u043a\u0456\u0432.");
            userMetricNotice.put("zh_ww","HP \u6536\u96c6\u533f\u540d\u7edf\u8ba1\u4fe1\u606f\uff0c\u4ee5\u52a0\u5f3a\u5e94\u7528\u7a0b\u5e8f\u7684\u529f\u80fd\u548c\u6027\u80fd\u3002" );
            userMetricNotice.put("zh_cn","HP \u6536\u96c6\u533f\u540d\u7edf\u8ba1\u4fe1\u606f\uff0c\u4ee5\u52a0\u5f3a\u5e94\u7528\u7a0b\u5e8f\u7684\u529f\u80fd\u548c\u6027\u80fd\u3002" );
            userMetricNotice.put("zt_ww","HP \u6703\u4ee5\u533f\u540d\u65b9\u5f0f\u6536\u96c6\u7d71\u8a08\u8cc7\u6599\uff0c\u4ee5\u6539\u5584\u61c9\u7528\u7a0b\u5f0f\u7684\u529f\u80fd\u548c\u6548\u80fd\u3002\u3002" );
            userMetricNotice.put("zh_tw","HP \u6703\u4ee5\u533f\u540d\u65b9\u5f0f\u6536\u96c6\u7d71\u8a08\u8cc7\u6599\uff0c\u4ee5\u6539\u5584\u61c9\u7528\u7a0b\u5f0f\u7684\u529f\u80fd\u548c\u6548\u80fd\u3002" );
            userMetricNotice.put("zh_hk","HP \u6536\u96c6\u533f\u540d\u7d71\u8a08\u8cc7\u8a0a\uff0c\u4f86\u52a0\u5f37\u61c9\u7528\u7a0b\u5f0f\u7684\u529f\u80fd\u53ca\u6548\u80fd\u3002" );
            // This key maps to an empty string, so get("ww_ww") returns "" rather than null. A key
            // that is missing entirely still returns null.
            userMetricNotice.put("ww_ww","" );
        }
    }
