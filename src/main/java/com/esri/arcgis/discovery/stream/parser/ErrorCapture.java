package com.esri.arcgis.discovery.stream.parser;

import com.esri.ges.framework.i18n.BundleLogger;
import com.esri.ges.framework.i18n.BundleLoggerFactory;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;

/**
 * Keeps the first syntax error reported while parsing a where clause. Later errors usually follow
 * from the first one, so they are dropped.
 */
public class ErrorCapture extends BaseErrorListener {
  private static final BundleLogger LOGGER = BundleLoggerFactory.getLogger(ErrorCapture.class);
  /**
   * Never reset, so one instance serves one parse.
   */
  private String error;

  /** The message of the first syntax error, or null when there was none. */
  public String getError() { return error; }

  @Override
  public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line,
      int charPositionInLine, String msg, RecognitionException e) {
    // Numbers are passed as text so MessageFormat does not group their digits. ANTLR counts
    // columns from 0; the message counts them from 1.
    if (error == null)
      error = LOGGER.translate("QUERY_SYNTAX_ERROR", String.valueOf(line),
          String.valueOf(charPositionInLine + 1), msg);
  }
}
