// Stands in for the host framework's DateUtil: turns date texts into java.util.Date.
package com.esri.ges.util;

import java.text.ParseException;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Date;

public class DateUtil
{
  /**
   * Like checkedConvert, but gives null for a text it cannot read.
   */
  public static Date convert(String text)
  {
    try
    {
      return checkedConvert(text);
    }
    catch( ParseException e )
    {
      return null;
    }
  }

  /**
   * Reads epoch milliseconds (a plain integer), yyyy-MM-dd, 'yyyy-MM-dd HH:mm:ss' or ISO
   * yyyy-MM-ddTHH:mm:ss with an optional fraction and zone. Texts without a zone are UTC.
   */
  public static Date checkedConvert(String text) throws ParseException
  {
    String value = text.trim();
    try
    {
      if( value.matches("-?\\d+") )
        return new Date(Long.parseLong(value));
      if( value.length() == 10 )
        return Date.from(LocalDate.parse(value).atStartOfDay(ZoneOffset.UTC).toInstant());
      if( value.length() > 10 && value.charAt(10) == ' ' )
        value = value.substring(0, 10) + 'T' + value.substring(11);
      TemporalAccessor parsed = DateTimeFormatter.ISO_DATE_TIME.parseBest(value, ZonedDateTime::from, LocalDateTime::from);
      if( parsed instanceof ZonedDateTime )
        return Date.from(((ZonedDateTime)parsed).toInstant());
      return Date.from(((LocalDateTime)parsed).toInstant(ZoneOffset.UTC));
    }
    catch( DateTimeException | NumberFormatException e )
    {
      ParseException error = new ParseException("Unparseable date: \"" + text + "\"", 0);
      error.initCause(e);
      throw error;
    }
  }
}
