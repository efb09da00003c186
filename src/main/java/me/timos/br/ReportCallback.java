/*
 * Invoked from the report thread with pairs appName, appVersion, and the report text keyed by its
 * file name.
 */
package me.timos.br;

import java.util.ArrayList;
import java.util.Map;

/**
 * Callback used in manual mode, receives the report data when a report is
 * ready.
 */
public interface ReportCallback{
	void onReportReady(ArrayList<Map.Entry<String,String>> extras);
}
