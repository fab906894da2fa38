package com.sap.xscript.xml;

import com.sap.xscript.data.DayTimeDuration;
import com.sap.xscript.data.LocalTime;

/**
 * An xs:duration of days, hours, minutes and seconds, as OData V2 writes an Edm.Time.
 */
public class XmlDuration {
	private DayTimeDuration duration_;
	private XmlDuration() {
	}
	/**
	 * The duration of a [-]P[nD][T[nH][nM][n[.f]S]] text, or null if the text is not one.
	 */
	public static XmlDuration parse(String text) {
		DayTimeDuration duration = DayTimeDuration.parse(text);
		if (duration == null) {
			return null;
		}
		XmlDuration d = new XmlDuration();
		d.duration_ = duration;
		return d;
	}
	/**
	 * The time of day that the duration reaches from midnight; more than a day, or a negative
	 * duration, is a CastException.
	 */
	public LocalTime toTime() {
		DayTimeDuration d = this.duration_;
		int hours = d.getDays() * 24 + d.getHours();
		if (d.getSign() < 0 || hours > 23) {
			throw com.sap.xscript.core.CastException.cannotCast(d, "com.sap.xscript.data.LocalTime");
		}
		return LocalTime.of(hours, d.getMinutes(), d.getSeconds(), d.getNanos());
	}
}
