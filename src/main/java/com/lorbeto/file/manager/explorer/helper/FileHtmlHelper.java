/*
 * Holds HTML fragments that open div, list and section elements with their CSS classes. None is
 * final, so callers can reassign them.
 */
package com.lorbeto.file.manager.explorer.helper;

public class FileHtmlHelper {
	public static String UI_DIV_START = "<div class=\"ui-avatar\">";

	public static String UI_WRAP_DOWNLOAD = "<div class=\"ui-avatar ui-border-b download\">";
	public static String UI_NOW_WRAP = "<div class=\"ui-avatar\">";
	public static String UL_START = "<ul class=\"ui-list ui-border-b\">";
	public static String SECTION_START = "<section class=\"ui-panel ui-panel-pure ui-border-t\">";
}
