package tv.wizzard.podcastapp.Widgets;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows HTML text with working links.
 */
public class WebTextView extends TextView {
    public WebTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setHTMLText(String html) {
        setText(html == null ? "" : Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
    }
}
