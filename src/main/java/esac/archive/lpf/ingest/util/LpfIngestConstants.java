/*
 * Holds the ingest's fixed names, regular expressions and message patterns, plus flags and
 * settings read from the configuration once, when the class is initialized. The package details
 * ingest, for example, passes OVERWRITE_DATA to the query manager service and logs it.
 */
package esac.archive.lpf.ingest.util;

import esac.archive.lpf.common.entitymodel.LPFModel;

import java.text.SimpleDateFormat;

public class LpfIngestConstants {

  public static final LPFModel LPFMODEL = LPFModel.getInstance();

  public static final String CATALOG_DATE_FORMAT = "yyyy-MM-dd";
  public static final String DOY_DATE_FORMAT = "yyyyDDD";
  public static final String FIRST_PLA_RELEASE = "1";

  public static final String ERCSC_CATALOG = "ERCSC";
  public static final String PCCS_CATALOG = "PCCS";
  public static final String SZ_CATALOG = "SZ";
  public static final String GCC_CATALOG = "GCC";

  public static final String SZ_UNION_CATALOG = "union";
  public static final String SZ_VALIDATION_CATALOG = "validation";
  /**
   * Negative lookahead: matches any name not starting with "union" or "validation", e.g. "cosmo"
   * and "myunion" match, "union_v2" does not.
   */
  public static final String SZ_DEF_CATALOG = "^(?!" + SZ_UNION_CATALOG + "|"
      + SZ_VALIDATION_CATALOG + ").*$";

  // Ingest flags read from the configuration
  public static final Boolean DAEMON_INGEST = ConfigProperties.getProperty("lpf.ingest.daemon")
      .trim().toUpperCase().equals("TRUE");
  /**
   * Compared ignoring case after trimming, so " True " gives true and any other text gives false;
   * DAEMON_INGEST and NO_EMAILS get the same result by uppercasing first.
   */
  public static final Boolean OVERWRITE_DATA = ConfigProperties.getProperty("lpf.overwriteData")
      .trim().equalsIgnoreCase("TRUE");

  public static final Boolean NO_EMAILS = ConfigProperties.getProperty("lpf.noEmails").trim()
      .toUpperCase().equals("TRUE");
  /**
   * Must stay declared above INGEST_SUBJECT_MSG_PATTERN, which copies it during static
   * initialization; e.g. " dev" gives the prefix "[LPF DEV Ingest] {0}".
   */
  public static final String ENVIRONMENT = ConfigProperties.getProperty("lpf.environment").trim()
      .toUpperCase();

  // reports dir
  public static final String REPORTS_DIR = ConfigProperties.getProperty("lpf.reports.dir");
  /**
   * Unlike the flags, the directory paths are kept as the raw, untrimmed property text.
   */
  public static final String FAILED_DIR = ConfigProperties.getProperty("lpf.failed.dir");
  // Product document types
  public static String DOC_NOTES_TYPE = "NOTES";
  public static String DOC_GENERAL_TYPE = "GENERAL";
  public static String DOC_POSTCARDS_TYPE = "POSTCARDS";
  public static String UNZIPPED_MAP_DATA_TYPE = "unzipped.map";

  // Ingest property prefix
  public static String INGEST_PREFIX_PROP = "doIngest.";
  public static String FITS_SUFFIX = ".fits";

  public static final String SOURCE_TO_PATH = "esac.archive.lpf.common.model.transferobjects.";

  /**
   * Exactly "B" and one digit from 1 to 8: "B3" matches, "B9" and "B10" do not.
   */
  public static final String EVENT_ATTR_PATTERN = "^B[1-8]{1}$";
  public static final String EVENT_TYPE_OD_BOUNDARIES = "od_boundaries";
  public static final String EVENT_TYPE_MISSION_EVENT = "mission_event";
  /**
   * Group 1 holds the digits after "OD-", e.g. "OD-123" gives "123"; since \d* allows none, "OD-"
   * alone also matches with an empty group.
   */
  public static final String OD_BOUND_PATTERN = "^OD\\-(\\d*)$";

  /**
   * Requires exactly three digits, captured in group 1: "LEGACY_030_SOURCE2" gives "030".
   */
  public static final String LEGACY_SOURCE2_PATTERN = "^LEGACY\\_(\\d{3})\\_SOURCE2$";

  /**
   * Case-insensitive; group 1 is start or completion, group 2 the survey number, and any trailing
   * text is allowed, e.g. "Start of survey #3 ..." gives "Start" and "3".
   */
  public static final String SURVEY_BOUND_PATTERN = "(?i)(start|completion)\\s+of\\s+Survey\\s*#?\\s*(\\d+).*";
  public static final String SURVEY_BOUND_START = "start";
  public static final String SURVEY_DESCRIPTION = "Survey #{0}";
  public static final String POST_SURVEY9_DESCRIPTION = "Post Survey #9";

  public static final String LAST_COMMAND_PATTERN = "(?i)Last\\s+command\\s*";

  public static Integer DEF_AUTH_LEVEL = 0;
  public static String DEF_PROVENANCE = "Main";

  public static String DEF_MAP_PERIOD = "FULL";
  public static String SURVEY_MAP_PERIOD = "SURVEY";

  public static String MAP_COORDSYS_GAL = "GALACTICS";
  public static String HFI_INSTR = "HFI";

  // Notification message properties
  // Email from property
  public static final String EMAIL_NOT_FROM = ConfigProperties.getProperty("email.notif.default."
      + "from");
  public static final String EMAIL_ADMIN_ADDRESS = ConfigProperties
      .getProperty("email.notif.lpf.admin.address");
  public static final String EMAIL_SMTP_SERVER = ConfigProperties.getProperty("email.smtp.server");

  // Email subject pattern
  public static String INGEST_SUBJECT_MSG_PATTERN = "[LPF " + ENVIRONMENT + " Ingest] {0}";
  public static String INGEST_STARTED_MSG = "Ingest Started";
  public static String INGEST_FINISHED_MSG = "Ingest Finished";
  public static String ERROR_INGEST_SUBJECT_MSG_PATTERN = "[LPF Ingest] Error ingesting"
      + " file {0}";

  // Ingest report line formats
  public static final String INGEST_REPORT_IMPORTED_LINE_FORMAT = "\n{0}";
  public static final String INGEST_REPORT_FAILED_LINE_FORMAT = "\n{0}; Error: {1}";
  public static final String INGEST_REPORT_IMPORTED_NAME = "{0}.IngestReport.Ok.{1}";
  public static final String INGEST_REPORT_FAILED_NAME = "{0}.IngestReport.Failed.{1}";
  public static final SimpleDateFormat INGEST_REPORT_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");

  public static String DEF_SIM_MAP_PERIOD = "Full";

  /**
   * Left as the raw property string, untrimmed.
   */
  public static final String NUMBER_THREADS = ConfigProperties.getProperty("num.ingest.threads");

}
