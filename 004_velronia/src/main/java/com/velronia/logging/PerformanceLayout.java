/*
 * Log4j layout that starts each line with the event date from the pattern. For a PerformanceEntry
 * message it then adds a performance tag and the entry's timing text; otherwise it adds the
 * rendered message.
 */
package com.velronia.logging;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * <p>log4j layout that formats performance entries</p>
 */

public final class PerformanceLayout extends PatternLayout
{
	private static final String lineSeparator = System.getProperty( "line.separator" );
	
	public PerformanceLayout()
	{
		super( "%d" );
	}
	
	public final String format( LoggingEvent loggingEvent )
	{
		String s = super.format( loggingEvent );
		// The pattern holds only the date, so the message must be appended here.
		if( loggingEvent.getMessage() instanceof PerformanceEntry )
		{
			PerformanceEntry performanceEntry = (PerformanceEntry)loggingEvent.getMessage();
			return s + " - [PERFORMANCE] " + performanceEntry.describeTiming() + lineSeparator;
		}
		else
		{
			return s + loggingEvent.getRenderedMessage() + lineSeparator;
		}
	}
}
