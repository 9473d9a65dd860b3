package app.overlay;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.zalnevel.driver.MainActivity;

/**
 * Full-screen cover of the dashboard while the page loads. backdrop is the loading state;
 * messageBox is the retry state shown when the page did not open in time. Its button reloads the
 * page through AssistantClickListener with the handler's activity.
 */
public final class RetryPanel extends FrameLayout {
    public final View backdrop;
    public final View messageBox;

    public RetryPanel(MainActivity activity, ServerResponseHandler handler) {
        super(activity);
        // Same colour as the WebView, so the switch to the page does not flash.
        this.setBackgroundColor(-16052718);
        // Touches must not reach the page underneath.
        this.setClickable(true);
        ProgressBar progress = new ProgressBar(activity);
        progress.setIndeterminate(true);
        FrameLayout loading = new FrameLayout(activity);
        loading.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        this.backdrop = loading;
        this.addView(loading, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        TextView message = new TextView(activity);
        message.setText("Não foi possível abrir o painel.");
        message.setTextColor(Color.WHITE);
        message.setGravity(Gravity.CENTER);
        box.addView(message, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Button retry = new Button(activity);
        retry.setText("Tentar novamente");
        retry.setOnClickListener(new AssistantClickListener(2, handler));
        box.addView(retry, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        box.setVisibility(View.GONE);
        this.messageBox = box;
        this.addView(box, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
