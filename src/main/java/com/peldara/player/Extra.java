/*
 * String keys under which activities and services put and read values in Intent extras and
 * Bundles. Both sides must use the same constant; for example EditSeriesInfo reads SERIES_ID with
 * getLongExtra, and FacebookActivity puts INFO_TITLE and INFO_MESSAGE_1 into a Bundle for
 * InformationActivity. Each key string occurs once, so a new key must not reuse an existing string
 * or two values would overwrite each other in one Bundle.
 */
package com.peldara.player;

/*
 * Constants used to load data into the "extras" variable in an Activity
 */
public class Extra {

  /**
   * Paired keys for an error code and its message.
   */
  static public final String TRAP_CODE = "trap_code";
  static public final String TRAP_MESSAGE = "trap_message";

  /**
   * A title and up to three message lines for an information screen; FacebookActivity fills only
   * the title and the first line.
   */
  static public final String INFO_TITLE = "info_title";
  static public final String INFO_MESSAGE_1 = "info_message_1";
  static public final String INFO_MESSAGE_2 = "info_message_2";
  static public final String INFO_MESSAGE_3 = "info_message_3";

  static public final String BOOK_TITLE = "book_title";
  static public final String AUTHOR_NAME = "author_name";
  static public final String NARRATOR_NAME = "narrator_name";
  static public final String COPYRIGHT = "copyright";
  static public final String PUBLISHER_NAME = "publisher_name";

  /**
   * The key string is not the constant's name, so readers and writers must go through the constant
   * rather than a typed literal; the same holds for SAMPLE_AUDIO_URL and BOOK_SUMMARY_URL.
   */
  static public final String SEARCH_TYPE_POSITION = "search_type";
  static public final String SEARCH_STRING = "search_string";

  static public final String USER_NAME = "user_name";
  static public final String PASSWORD = "password";

  static public final String CHECK_PURCHASE_URL = "check_purchase_url";
  static public final String SEARCH_URL = "search_url";
  static public final String SERIES_URL = "series_url";

  static public final String SAMPLE_AUDIO_URL = "sample_url";
  static public final String HTML_URL = "html_url";
  static public final String BOOK_SUMMARY_URL = "summary_url";

  // Book data
  static public final String BOOK_ID = "book_id";
  static public final String BOOKMARK_LABEL = "bookmark_label";
  static public final String BOOKMARK_NOTES = "bookmark_notes";
  static public final String BOOKMARK_AUDIO_FILE_NAME = "bookmark_audio_file_name";

  static public final String CHAPTER_HEADING = "chapter_heading";

  static public final String START_PLAYING_IMMEDIATELY = "start_playing_immediately";
  static public final String RELOAD_BOOK = "reload_book";
  static public final String STOP_SERVICE = "stop_service";
  static public final String STOP_PLAYER_SERVICE = "stop_player_service";

  static public final String IS_BEING_DOWNLOADED = "is_being_downloaded";
  static public final String DOWNLOAD_STATUS_UPDATE_SCHEDULED = "download_status_update_scheduled";
  static public final String ALL_FILES_DOWNLOADED = "all_files_downloaded";
  static public final String ERROR_MESSAGE = "error_message";
  static public final String PARENT_DIRECTORY_NAME = "parent_directory_name";
  static public final String SEQUENCE = "sequence";
  static public final String FILE_NAME = "file_name";
  static public final String FILE_PATH = "file_path";
  static public final String FILE_SIZE = "file_size";
  static public final String DURATION = "duration";
  static public final String CHAPTER_TITLE = "chapter_title";

  // Book Series fields
  static public final String SERIES_ID = "series_id";
  static public final String SERIES_NAME = "series_name";
  static public final String POSITION = "position";

}
