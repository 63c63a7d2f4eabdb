// Stand-in for the Corona game engine's view (the Lua games are not part of this project; see README).
// It records the events the app sends and lets the host play the game's side of the conversation.
package com.ansca.corona;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class CoronaView extends View {
    public interface CoronaEventListener {
        Object onReceivedCoronaEvent(CoronaView view, Hashtable<Object, Object> event);
    }

    private final List<Hashtable<Object, Object>> sentEvents = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private volatile CoronaEventListener listener;
    private String projectPath;

    public CoronaView(Context context) { this(context, null); }

    public CoronaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setTextSize(40f);
    }

    /**
     * init only stores the path, and resume, pause and destroy do nothing, whereas Corona's view
     * loads and runs the Lua project through these calls.
     */
    public void init(String projectPath) { this.projectPath = projectPath; }
    public void resume() {}
    public void pause() {}
    public void destroy() {}
    public void setCoronaEventListener(CoronaEventListener listener) { this.listener = listener; }

    public void sendEvent(Hashtable<Object, Object> event) {
        synchronized (sentEvents) { sentEvents.add(new Hashtable<>(event)); }
        postInvalidate();
    }

    // Host side: the project path given to init, and copies of the events sent so far, oldest first.
    public String getProjectPath() { return projectPath; }

    public List<Hashtable<Object, Object>> getSentEvents() {
        synchronized (sentEvents) { return new ArrayList<>(sentEvents); }
    }

    // Host side: delivers an event as the game would; returns the listener's answer (null without one).
    public Object dispatchEventFromGame(Hashtable<Object, Object> event) {
        CoronaEventListener l = listener;
        return l == null ? null : l.onReceivedCoronaEvent(this, event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(40, 40, 60));
        Object text = null;
        synchronized (sentEvents) {
            if (!sentEvents.isEmpty()) text = sentEvents.get(sentEvents.size() - 1).get("gameText");
        }
        if (text != null) canvas.drawText(String.valueOf(text), 24f, 24f + paint.getTextSize(), paint);
    }
}
