package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.Locale;

/**
 * Adds to a message's HTML the script that fits its wide images and tables to the web view's
 * width, before the closing body tag (at the end when there is none). The result is the new HTML.
 */
public class AppendScriptCommand extends AsyncCommand<String, String> {
	private static final String SCRIPT = "<script>(function(){var e=document.querySelectorAll('img,table');"
			+ "for(var i=0;i<e.length;i++){e[i].style.maxWidth='100%';if(e[i].tagName=='IMG'){e[i].style.height='auto';}}})();</script>";

	public AppendScriptCommand(Context context, String body) {
		super(body);
	}

	@Override
	protected String onExecute(CommandContext context) {
		String body = getParams() == null ? "" : getParams();
		int end = body.toLowerCase(Locale.ROOT).lastIndexOf("</body>");
		return end < 0 ? body + SCRIPT : body.substring(0, end) + SCRIPT + body.substring(end);
	}
}
